package com.gallavik.seventeen2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Helper.APIClient;
import com.gallavik.seventeen2.Common.Service.BLEService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ContentServer;
import standin.LightStick;
import standin.MqttBroker;

/** The Android host's part for runs and tests: the stand-ins, permissions, radios, and waiting. */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server and broker stand-ins, grants the permissions, switches Bluetooth and location on. */
    public static LightStick start() throws IOException {
        ContentServer.start(URI.create(Constants.ROOT_SERVER).getPort());
        MqttBroker.start();
        APIClient.setContext(app());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locations = (LocationManager) app().getSystemService("location");
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return LightStick.install(app());
    }

    public static void stop() {
        MqttBroker.stop();
        ContentServer.stop();
    }

    /** Runs the main looper in 50 ms steps, in step with real time, until the condition holds (15 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** Lets the main looper run for the given time on its clock. */
    public static void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The alert on screen, or null. */
    public static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String alertMessage() {
        AlertDialog dialog = alert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the alert on screen. */
    public static void press(int which) {
        alert().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Connects the app's BLEService to the light stick as ConnectActivity does, with a handler of
     * its own in front until the connect-time battery reply has come (so no screen reacts to it).
     */
    public static BLEService connect() {
        final BLEService[] bound = new BLEService[1];
        app().bindService(new Intent(app(), BLEService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((BLEService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> bound[0] != null);
        Handler front = new Handler(Looper.getMainLooper());
        bound[0].addHandler(front);
        int asked = LightStick.current().getRequests().size();
        bound[0].connect(LightStick.ADDRESS);
        waitFor(() -> LightStick.current().getRequests().size() > asked);
        run(200);
        bound[0].removeHandler(front);
        return bound[0];
    }
}
