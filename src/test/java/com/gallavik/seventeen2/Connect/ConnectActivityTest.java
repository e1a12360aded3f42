/*
 * Drives ConnectActivity from MainActivity against the LightStick that AppHost.start installs, and
 * checks the connect states, the request codes the stick records, the pins stored in
 * GeneralHelper, and the alerts shown. Each test reaches the screen through open(), which takes
 * the intent MainActivity started for result and builds ConnectActivity from it, so the screen
 * gets the same extras as in the app. The helpers below tap views, poll connect_state through
 * AppHost.waitFor (which advances the main looper while real time passes), and read the stick's
 * request list from a recorded index so that earlier traffic is left out.
 */
package com.gallavik.seventeen2.Connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Connect.ConnectActivity.Connect_State;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Main.MainActivity;
import com.gallavik.seventeen2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.LightStick;

/** Job 11: ConnectActivity as the main screen starts it, pairing with the light stick stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    /**
     * choose() scans these tiles in this order, so when right is false it clicks the first tile
     * whose colour differs from the stick's.
     */
    private static final int[] TILES = {R.id.color_view1, R.id.color_view2, R.id.color_view3, R.id.color_view4};

    /**
     * A fresh LightStick per test; tests set its model, pins, battery or silence before tapping
     * Start so that the pairing sees them.
     */
    private LightStick stick;
    /**
     * Read for the model and pins the pairing stores, and written to give the app pins that differ
     * from or match the stick's.
     */
    private GeneralHelper helper;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Kept so the first test can hand the result back to MainActivity with the intent it started.
     */
    private Intent intent;
    private ConnectActivity screen;

    /**
     * The server, broker, permissions and radios are set up before MainActivity is built, so the
     * main screen starts with them in place.
     */
    @Before
    public void setUp() throws Exception {
        stick = AppHost.start();
        helper = GeneralHelper.getInstance(AppHost.app());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Opens ConnectActivity with the intent the main screen sends for request 10. */
    private void open() {
        ShadowActivity.IntentForResult started;
        // Skips any other activities MainActivity started for result until it finds the
        // ConnectActivity intent.
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !ConnectActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(10, started.requestCode);
        intent = started.intent;
        // Pauses the main screen as the new activity would cover it; the first test resumes it
        // before delivering the result.
        mainController.pause();
        screen = Robolectric.buildActivity(ConnectActivity.class, intent).setup().get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Returns false after AppHost.waitFor's 15 s limit instead of throwing, so callers wrap it in
     * assertTrue.
     */
    private boolean reach(Connect_State state) {
        return AppHost.waitFor(() -> screen.connect_state == state);
    }

    /** Taps Start and waits for the given state. */
    private void start(Connect_State state) {
        tap(R.id.connect_start_button);
        assertTrue("reached " + state, reach(state));
    }

    /** Taps the colour tile showing (or, when right is false, not showing) the stick's colour, then Next. */
    private void choose(boolean right) {
        for (int id : TILES) {
            View tile = screen.findViewById(id);
            // Assumes each tile background is a ColorDrawable. If no tile meets the test, nothing
            // is clicked, but Next is still tapped.
            if ((((ColorDrawable) tile.getBackground()).getColor() == stick.getShownColor()) == right) {
                tile.performClick();
                break;
            }
        }
        tap(R.id.color_choise_btn);
    }

    /** Waits for the alert with that message, presses a button, and waits for Ready with the stick dropped. */
    private void alert(String message, int button, boolean dropped) {
        assertTrue(message, AppHost.waitFor(() -> message.equals(AppHost.alertMessage())));
        // With dropped set, the app must have disconnected the stick before the user answers the
        // alert.
        if (dropped) assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
        AppHost.press(button);
        assertTrue(reach(Connect_State.Ready));
        // Whatever the button, the screen ends in Ready with the stick disconnected.
        assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
    }

    /** Taps Start and expects the pairing to fail with that alert, the stick already dropped. */
    private void failsWith(int message) {
        tap(R.id.connect_start_button);
        alert(screen.getString(message), DialogInterface.BUTTON_POSITIVE, true);
    }

    /**
     * A view of the stick's requests from index from onward; for example, with from 7 and three
     * newer requests it holds those three.
     */
    private List<Integer> asked(int from) {
        List<Integer> all = stick.getRequests();
        return all.subList(from, all.size());
    }

    @Test
    public void menuConnectPairsA1010StickThroughEveryStateReconnectsWithTheKeyAndReportsBack() {
        // Set before Start so that the pairing records LIGHT_STICK_1010 as the connected model.
        stick.setModel1010(true);
        ListView menu = main.findViewById(R.id.left_listview);
        // Opens the side menu and clicks its first item; open() then finds that this started
        // ConnectActivity for request 10.
        main.doLeftView(null);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        open();
        assertEquals(Connect_State.Ready, screen.connect_state);
        assertEquals(screen.getString(R.string.kSTRING_CONNECT_MODE_READY_TITLE),
                ((TextView) screen.findViewById(R.id.place_titleview)).getText().toString());

        start(Connect_State.ConnectingSyncLv2);
        assertEquals(List.of(0xB2, 0xB4, 0xB7, 0xA5), asked(0));
        // While pairing is in ConnectingSyncLv2, both back paths are consumed (onKeyDown returns
        // true) and the screen stays open.
        screen.doBack(null);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());

        choose(true);
        assertTrue(reach(Connect_State.Connected));
        assertEquals(GeneralHelper.DeviceModelName.LIGHT_STICK_1010, helper.connectedModelName);
        // The right colour adds three more requests after the four that led to the colour choice.
        assertEquals(List.of(0xB2, 0xB4, 0xB7, 0xA5, 0xA1, 0xAD, 0xAD), asked(0));
        assertNotEquals(0, stick.getPin1());
        assertEquals(stick.getPin1(), helper.getPin1());
        assertEquals(stick.getPin2(), helper.getPin2());

        int before = stick.getRequests().size();
        tap(R.id.connect_retry_button);
        // Retry asks for confirmation first. After the positive button the stick is dropped and
        // reconnected, and the stored pins take it straight to Connected without 0xA5 or the
        // colour step.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
        assertTrue(AppHost.waitFor(() -> asked(before).contains(0xAD)));
        assertTrue(reach(Connect_State.Connected));
        assertEquals(List.of(0xB2, 0xB4, 0xB7, 0xAD), asked(before));

        // Done closes the screen with RESULT_OK.
        tap(R.id.connect_done_button);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        mainController.resume();
        int done = stick.getRequests().size();
        // Delivering that result to the resumed main screen makes it send 0xB4 to the stick.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        assertTrue(AppHost.waitFor(() -> asked(done).contains(0xB4)));
    }

    @Test
    public void wrongColourEndAndKeyCreationFailureDropTheStick() {
        main.openConnectActivity();
        open();
        start(Connect_State.ConnectingSyncLv2);
        // A wrong colour sets Failed at once, on the same call as the Next tap. The alert may come
        // while the stick is still connected, so dropped is false.
        choose(false);
        assertEquals(Connect_State.Failed, screen.connect_state);
        alert("잘못된 색상을 선택하여 연결을 해지 합니다", DialogInterface.BUTTON_POSITIVE, false);

        start(Connect_State.ConnectingSyncLv2);
        // Ending during the colour choice returns to Ready, disconnects the stick and leaves its
        // LED off.
        tap(R.id.color_choise_end_btn);
        assertTrue(reach(Connect_State.Ready));
        assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
        assertFalse(stick.isLedOn());

        stick.setKeyCreationFails(true);
        start(Connect_State.ConnectingSyncLv2);
        choose(true);
        // When key creation fails, the LV3 alert shows and no pin is stored in the helper.
        alert(screen.getString(R.string.kSTRING_ALERT_CONNECT_LV3_FAIL), DialogInterface.BUTTON_POSITIVE, true);
        assertEquals(0, helper.getPin1());

        // In Ready, back closes the screen, unlike during the pairing above.
        screen.doBack(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pinsThatDisagreeWithTheStickStopThePairing() {
        main.openConnectActivity();
        open();
        // The stick holds 7 and 8 while the helper keeps the pins setUp leaves it, which gives
        // CASE4. Once the helper holds 5 and 6, which still differ, the result is CASE5.
        stick.setPins(7, 8);
        failsWith(R.string.kSTRING_ALERT_CONNECT_B7_CASE4);
        helper.setPin1(5);
        helper.setPin2(6);
        failsWith(R.string.kSTRING_ALERT_CONNECT_B7_CASE5);

        stick.setPins(5, 6);
        int[] alerts = {R.string.kSTRING_ALERT_CONNECT_LV4_FAIL2, R.string.kSTRING_ALERT_CONNECT_LV4_FAIL3,
                R.string.kSTRING_ALERT_CONNECT_LV4_FAIL4};
        // Each pin-check result picks its own alert; for example, result 3 maps to alerts[1],
        // LV4_FAIL3.
        for (int result = 2; result <= 4; result++) {
            stick.setPinCheckResult(result);
            failsWith(alerts[result - 2]);
        }

        stick.setPinCheckResult(0);
        // A stick with no pins, while the helper holds 5 and 6, gives CASE3. The negative button
        // keeps the helper's pins and ends in Ready.
        stick.setPins(0, 0);
        tap(R.id.connect_start_button);
        alert(screen.getString(R.string.kSTRING_ALERT_CONNECT_B7_CASE3), DialogInterface.BUTTON_NEGATIVE, false);
        assertEquals(5, helper.getPin1());
        tap(R.id.connect_start_button);
        String clear = screen.getString(R.string.kSTRING_ALERT_CONNECT_B7_CASE3);
        assertTrue(AppHost.waitFor(() -> clear.equals(AppHost.alertMessage())));
        // The positive button on the same alert clears both helper pins and moves straight to
        // ConnectingSyncLv2. The test then waits for the stick to report a shown code of zero or
        // more.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Connect_State.ConnectingSyncLv2, screen.connect_state);
        assertEquals(0, helper.getPin1() + helper.getPin2());
        assertTrue(AppHost.waitFor(() -> stick.getShownCode() >= 0));
    }

    @Test
    public void lowBatteryStopsThePairingAndClosesTheScreen() {
        // A battery level of 5 makes Start show the battery warning. Confirming it closes the
        // screen after only the 0xB2 and 0xA1 requests.
        stick.setBattery(5);
        main.openConnectActivity();
        open();
        tap(R.id.connect_start_button);
        String warning = screen.getString(R.string.kSTRING_ALERT_BATTERY_WARNING);
        assertTrue(AppHost.waitFor(() -> warning.equals(AppHost.alertMessage())));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
        assertEquals(List.of(0xB2, 0xA1), asked(0));
        assertFalse(stick.isLedOn());
    }

    @Test
    public void silentStickFailsAfterTheConnectionTimeout() {
        stick.setSilent(true);
        main.openConnectActivity();
        open();
        // The silent stick never answers, so the state stays Connecting after the device is found.
        // Two waits allow up to 30 s for the timeout to reach Failed.
        start(Connect_State.Connecting);
        assertTrue(AppHost.waitFor(() -> helper.getLastDevice() != null));
        assertEquals(Connect_State.Connecting, screen.connect_state);
        assertTrue(reach(Connect_State.Failed) || reach(Connect_State.Failed));
        assertTrue(stick.getRequests().isEmpty());
        screen.doBack(null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startWithoutFineLocationOrBluetoothFailsAndADeclinedSwitchOnIsNotAskedAgain() {
        main.openConnectActivity();
        open();
        // Without fine location, Start fails at once and asks for the permission through the
        // request-permissions intent.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.connect_start_button);
        assertEquals(Connect_State.Failed, screen.connect_state);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(R.id.connect_retry_button);
        // Gives the retry one second of looper time to start the Bluetooth switch-on prompt. The
        // loop skips other started intents until it finds that prompt.
        AppHost.run(1000);
        ShadowActivity.IntentForResult prompt;
        do {
            prompt = shadowOf(screen).getNextStartedActivityForResult();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(prompt.intent.getAction()));
        assertEquals(Connect_State.Failed, screen.connect_state);
        // Cancelling the prompt leaves the screen in Failed; the loop below drains every intent
        // started after it and checks that none asks again.
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        // The declined switch-on is not asked for again.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.intent.getAction());
        }
    }
}
