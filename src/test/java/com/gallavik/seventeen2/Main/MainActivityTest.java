/*
 * Runs MainActivity end to end against the content server, MQTT broker and light stick: start-up
 * concert choice and settings download, reconnecting the last device, the left menu, the poster
 * page's bridge messages that let MQTT commands reach the stick, and the main image and skin
 * downloads. Each test launches the screen itself, either through launch or through
 * startUpWithFirstConcert, and tearDown destroys the controller only if one was built. The dialog
 * helpers search the shown dialogs newest first by message, started drains activities started for
 * a result while skipping SplashActivity, and connectStick binds the app's BLEService and connects
 * it to the stick.
 */
package com.gallavik.seventeen2.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallavik.seventeen2.AWS.AWSIOTHandler;
import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Common.Service.BLEService;
import com.gallavik.seventeen2.Connect.ConnectActivity;
import com.gallavik.seventeen2.Helper.APICallTester;
import com.gallavik.seventeen2.Helper.AndroidBridge;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Permission.PermissionBluetoothActivity;
import com.gallavik.seventeen2.QnA.QnAActivity;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Settings.SettingsActivity;
import com.gallavik.seventeen2.Skin.SkinActivity;
import com.gallavik.seventeen2.Splash.SplashActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ContentServer;
import standin.LightStick;
import standin.MqttBroker;

/** The main screen as a user runs it, against the content server, MQTT broker and light stick stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private LightStick stick;
    private String root;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GeneralHelper settings;
    /**
     * Set by the binding callback in connectStick, and null until that has run.
     */
    private BLEService service;

    @Before
    public void setUp() throws Exception {
        stick = AppHost.start();
        // The prefix of every server URL that the tests expect.
        root = Constants.ROOT_SERVER;
        settings = GeneralHelper.getInstance(AppHost.app());
    }

    @After
    public void tearDown() {
        // Tests that never launch the screen leave the controller null.
        if (controller != null) controller.pause().stop().destroy();
        AppHost.stop();
    }

    private void launch() {
        // Beyond setup, the activity is also told that it has window focus.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        main = controller.get();
    }

    private String text(int id) {
        return main.getString(id);
    }

    /** The shown alert with that message, or null. */
    private AlertDialog dialog(String message) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so the latest of several alerts with the same message is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private AlertDialog awaitDialog(String message) {
        assertTrue("alert: " + message, AppHost.waitFor(() -> dialog(message) != null));
        // The lookup is repeated once the wait succeeds, because the wait lambda cannot return the
        // dialog it found.
        return dialog(message);
    }

    private void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Lets the work posted by the click handler run before the test goes on.
        AppHost.run(0);
    }

    /** The next screen the main screen started (the splash screen skipped), or null. */
    private IntentForResult started() {
        IntentForResult next;
        do {
            next = shadowOf(main).getNextStartedActivityForResult();
        } while (next != null && next.intent.getComponent() != null
                && next.intent.getComponent().getClassName().equals(SplashActivity.class.getName()));
        return next;
    }

    private void assertStarted(Class<? extends Activity> screen, int requestCode) {
        IntentForResult next = started();
        assertNotNull("started " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // Screens started without a request code are expected with -1.
        assertEquals(requestCode, next.requestCode);
    }

    /** Battery notice after 3 s, its OK, the first concert of the schedule list chosen and confirmed. */
    private void startUpWithFirstConcert() {
        launch();
        // At 2.9 s the battery guide must not be showing yet, and 0.2 s later it must be, so it
        // appears at about 3 s.
        AppHost.run(2900);
        assertNull(dialog(text(R.string.kSTRING_BATTERY_GUIDE)));
        AppHost.run(200);
        press(dialog(text(R.string.kSTRING_BATTERY_GUIDE)), AlertDialog.BUTTON_POSITIVE);
        // Waits for the list alert holding the concert schedule, which has two entries.
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null && AppHost.alert().getListView() != null));
        ListView list = AppHost.alert().getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("SEVENTEEN2 CONCERT - SEOUL", list.getAdapter().getItem(0));
        // The first concert is chosen, the list is confirmed with OK, and the confirm alert that
        // follows is accepted.
        shadowOf(list).performItemClick(0);
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        press(awaitDialog(text(R.string.kSTRING_SELECT_CONCERT_CONFIRM)), AlertDialog.BUTTON_POSITIVE);
    }

    /** The app's own BLEService (bound as the app binds it) connected to the light stick. */
    private void connectStick() {
        // Binds BLEService the way the app binds it; the callback stores the service for the calls
        // below.
        AppHost.app().bindService(new Intent(AppHost.app(), BLEService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((BLEService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the looper so the binding callback has set service before connect is called on it.
        AppHost.run(0);
        service.connect(LightStick.ADDRESS);
        // Both sides must agree: the stick reports a connection, and the service's connection
        // state is 2.
        assertTrue(AppHost.waitFor(() -> stick.isConnected() && service.getConnectionState() == 2));
    }

    /** A message from the poster page, as the page's script calls window.Android. */
    private void fromPage(String msg) {
        WebView web = main.findViewById(R.id.webview);
        ((AndroidBridge) shadowOf(web).getJavascriptInterface("Android")).callbackHandler(msg);
        AppHost.run(0);
    }

    private String pageUrl() {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    // Job 1
    @Test
    public void startUpChoosesAConcertDownloadsItsSettingsAndShowsPosterAndPermissionGuide() {
        startUpWithFirstConcert();

        // A non-empty YouTube URL shows that the concert's settings have been downloaded and
        // stored.
        assertTrue(AppHost.waitFor(() -> settings.getYoutubeUrl().length() > 0));
        assertEquals(root + "front/", settings.getFrontServerUrl());
        assertEquals(root + "main/", settings.getMainServerUrl());
        assertEquals("SEVENTEEN2 CONCERT - SEOUL", settings.getSelectConcertStadiumName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.poster_layout).getVisibility());
        assertEquals(root + "main/poster/current?lang=en", pageUrl());
        assertTrue(AppHost.waitFor(() -> "1".equals(settings.getPosterLocalVersion())));
        // With no stored guide agreement, the permission guide starts with request code 112.
        assertStarted(PermissionBluetoothActivity.class, 112);

        // A RESULT_OK from the guide stores agreement 1 and guide version "1" and leaves no alert
        // open.
        shadowOf(main).receiveResult(new Intent(main, PermissionBluetoothActivity.class), Activity.RESULT_OK, null);
        assertEquals(1, settings.getAgreeLocalPermissionGuide());
        assertEquals("1", settings.getLocalPermissionGuideVersion());
        assertNull(AppHost.alert());
    }

    // Job 1, the branches and error paths
    @Test
    public void startUpWithSavedConcertChecksPermissionsAndFallsBackWhenTheRootServerIsDown() throws Exception {
        // A saved concert is offered again; with the guide agreed in this version the permission check runs.
        settings.setSelectConcertStadiumName("SEVENTEEN2 CONCERT - BUSAN");
        // A saved concert, a guide already agreed in version "1", and network location turned off.
        settings.setSelectConcertStadiumServerAddr(root + "main2/");
        settings.setAgreeLocalPermissionGuide(1);
        settings.setLocalPermissionGuideVersion("1");
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch();
        AppHost.run(3000);
        // Dismisses the battery guide that appears at 3 s.
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog confirm = awaitDialog(text(R.string.kSTRING_SELECT_CONCERT_CONFIRM));
        // The confirm alert offers the saved concert by name, and accepting it makes the saved
        // address the main server URL.
        assertEquals("SEVENTEEN2 CONCERT - BUSAN", String.valueOf(shadowOf(confirm).getTitle()));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(root + "main2/", settings.getMainServerUrl());
        // With network location off, the main screen asks to open the location settings, started
        // with request code 2.
        press(awaitDialog(text(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO)), AlertDialog.BUTTON_POSITIVE);
        IntentForResult next = started();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.intent.getAction());
        assertEquals(2, next.requestCode);
        assertEquals(1, settings.getSeatMethodType());

        // Root server down: the saved front URL stays, the unknown main URL falls back to the root.
        controller.pause().stop().destroy();
        settings.setFrontServerUrl(root + "front/");
        // The main URL is cleared and the server stopped before the next launch, so only the
        // fallback can fill it.
        settings.setMainServerUrl("");
        ContentServer.stop();
        launch();
        AppHost.run(3000);
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        // The cleared main URL falls back to the root address, while the saved front URL is kept.
        assertTrue(AppHost.waitFor(() -> root.equals(settings.getMainServerUrl())));
        assertEquals(root + "front/", settings.getFrontServerUrl());
        // The next refresh of the main screen meets the dead server and says so.
        controller.pause().resume();
        assertTrue(AppHost.waitFor(() -> text(R.string.kSTRING_ALERT_FAILED_NETWORK).equals(ShadowToast.getTextOfLatestToast())));
    }

    // Job 2
    @Test
    public void lastDeviceIsOfferedForReconnectionAndForgottenOnNo() {
        // A stored last device makes the main screen offer a reconnection after the battery guide
        // is dismissed.
        settings.setLastDevice(LightStick.ADDRESS);
        launch();
        AppHost.run(3000);
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        press(awaitDialog(text(R.string.kSTRING_ALERT_RECONNECT)), AlertDialog.BUTTON_POSITIVE);
        IntentForResult next = started();
        assertEquals(ConnectActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(10, next.requestCode);
        // The connect screen is started with request code 10 and gets the device address in its
        // extras.
        assertEquals(LightStick.ADDRESS, next.intent.getStringExtra("REQUEST_DEVICE_ADDRESS"));

        main.connectLastDevice();
        // Answering no forgets the device, so the third call shows no alert.
        press(dialog(text(R.string.kSTRING_ALERT_RECONNECT)), AlertDialog.BUTTON_NEGATIVE);
        assertNull(settings.getLastDevice());
        main.connectLastDevice();
        assertNull(dialog(text(R.string.kSTRING_ALERT_RECONNECT)));
    }

    // Job 3
    @Test
    public void leftMenuOpensBySwipeAndButtonAndEachRowActs() {
        launch();
        View base = main.findViewById(R.id.base_layout);
        float width = main.findViewById(R.id.left_layout).getWidth();
        assertTrue(width > 0);
        long now = SystemClock.uptimeMillis();
        // A swipe from x=10 to 70% of the menu width opens the menu: the base layout ends moved
        // right by the full width, within 1 px.
        base.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.7f, 100, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width * 0.7f, 100, 0));
        // 400 ms of host time lets the slide finish before the position is read.
        AppHost.run(400);
        assertEquals(width, base.getX(), 1f);
        // Each call to doLeftView toggles the menu, closing it to x 0 and then opening it again.
        main.doLeftView(null);
        AppHost.run(400);
        assertEquals(0f, base.getX(), 1f);
        main.doLeftView(null);
        AppHost.run(400);
        assertEquals(width, base.getX(), 1f);

        ListView rows = main.findViewById(R.id.left_listview);
        // Eight rows; row 6 opens the skin screen and is used in the image test.
        assertEquals(8, rows.getAdapter().getCount());
        String connectFirst = text(R.string.kSTRING_ALERT_FIRST_CONNECT);
        // Row 0 without a stick opens the connect screen directly.
        shadowOf(rows).performItemClick(0);
        assertStarted(ConnectActivity.class, 10);
        shadowOf(rows).performItemClick(1);
        // Rows 1 to 3 first ask for a connection; after OK, rows 1 and 2 open the connect screen,
        // while row 3 starts nothing.
        press(dialog(connectFirst), AlertDialog.BUTTON_POSITIVE);
        assertStarted(ConnectActivity.class, 10);
        shadowOf(rows).performItemClick(2);
        press(dialog(connectFirst), AlertDialog.BUTTON_POSITIVE);
        assertStarted(ConnectActivity.class, 10);
        shadowOf(rows).performItemClick(3);
        press(dialog(connectFirst), AlertDialog.BUTTON_POSITIVE);
        assertNull(started());
        // Row 4 opens Q&A with request code 11, and rows 5 and 7 open screens without a request
        // code.
        shadowOf(rows).performItemClick(4);
        assertStarted(QnAActivity.class, 11);
        shadowOf(rows).performItemClick(5);
        assertStarted(SettingsActivity.class, -1);
        shadowOf(rows).performItemClick(7);
        assertStarted(APICallTester.class, -1);

        // Connected, the first row disconnects and forgets the device.
        settings.setLastDevice(LightStick.ADDRESS);
        connectStick();
        AppHost.run(100);
        shadowOf(rows).performItemClick(0);
        // Once connected, row 0 asks whether to disconnect; yes drops the stick's connection and
        // clears the stored last device.
        press(dialog(text(R.string.kSTRING_QUESTION_DISCONNECT)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> !stick.isConnected()));
        assertNull(settings.getLastDevice());
    }

    // Jobs 8 and 9
    @Test
    public void posterPageEntersTheConcertAndMqttCommandsReachTheLightStickUntilExit() throws Exception {
        startUpWithFirstConcert();
        assertTrue(AppHost.waitFor(() -> settings.getYoutubeUrl().length() > 0));
        String poster = root + "main/poster/current?lang=en";
        // A second subscriber shows when a command has gone out to every subscriber.
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        MqttClient probe = new MqttClient(Constants.MQTT_SERVER_URI, "probe", new MemoryPersistence());
        probe.connect();
        probe.subscribe(AWSIOTHandler.TOPIC, 1, (topic, message) -> seen.add(new String(message.getPayload(), "UTF-8")));

        // Not connected: the page's enter-concert opens the connect screen.
        started();
        fromPage("enter-concert");
        assertStarted(ConnectActivity.class, 10);
        connectStick();
        // The connect result is delivered by hand; the main screen then has to send an 0xB4
        // request to the stick.
        shadowOf(main).receiveResult(new Intent(main, ConnectActivity.class), Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> stick.getRequests().contains(0xB4)));
        AppHost.run(100);

        fromPage("enter-concert");
        // With a stick connected, enter-concert loads the local playing page and subscribes the
        // app, which makes two subscriptions with the probe.
        assertEquals("file:///android_asset/playing_eng.html", pageUrl());
        assertTrue(MqttBroker.awaitSubscriptions(2, 10000));
        MqttBroker.publish("party:0");
        assertTrue(AppHost.waitFor(() -> stick.getMode() == 1));
        // Each on or off command is also passed to the page through changeState.
        assertEquals("javascript:changeState('turn on')", pageUrl());
        MqttBroker.publish("color:20");
        assertTrue(AppHost.waitFor(() -> stick.getColor() == 20));
        MqttBroker.publish("turn off");
        assertTrue(AppHost.waitFor(() -> !stick.isLedOn()));
        assertEquals("javascript:changeState('turn off')", pageUrl());

        // After exit-concert the commands stop reaching the stick; the poster page is back.
        fromPage("exit-concert");
        assertEquals(poster, pageUrl());
        // The probe receives this turn on, but the stick must not: its LED is still off after the
        // next enter, which the check below shows.
        MqttBroker.publish("turn on");
        assertTrue(AppHost.waitFor(() -> seen.contains("turn on")));
        AppHost.run(0);
        fromPage("enter-concert");
        // Entering again subscribes anew, making three subscriptions, and commands reach the stick
        // once more.
        assertTrue(MqttBroker.awaitSubscriptions(3, 10000));
        MqttBroker.publish("bright:7");
        assertTrue(AppHost.waitFor(() -> stick.getBrightness() == 7));
        assertFalse(stick.isLedOn());

        // goto-firstpage and exit-test-concert both put the poster page back.
        fromPage("goto-firstpage");
        assertEquals(poster, pageUrl());
        fromPage("enter-concert");
        fromPage("exit-test-concert");
        assertEquals(poster, pageUrl());

        // The server's poster test window is over: entering the test concert is refused.
        fromPage("enter-test-concert");
        // The alert has to be accepted, and the poster page stays loaded.
        press(awaitDialog("테스트 연동이 종료되었습니다."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(poster, pageUrl());
        probe.disconnect();
    }

    // Job 10
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainImagesAndSkinArriveAndShowAndYoutubeAndBackLeaveTheScreen() throws Exception {
        // A concert chosen before: the main screen shows the main image, none yet, and fetches images and skins.
        settings.setMainServerUrl(root + "main/");
        // Images are decoded into real pixels under the NATIVE graphics mode, which the pixel
        // comparison in assertBackground needs.
        settings.setCurrentSkinIdx(100);
        launch();
        ImageView background = main.findViewById(R.id.main_bg_imageview);
        // Before any download the background shows the loading image resource.
        assertEquals(R.drawable.app_loading_img, shadowOf(background.getDrawable()).getCreatedFromResId());
        main.downloadServerSetting();
        assertTrue(AppHost.waitFor(() -> settings.getYoutubeUrl().length() > 0));
        File files = main.getFilesDir();
        // Waits until the main image and the skin images are stored and the skin download flag has
        // been cleared.
        assertTrue(AppHost.waitFor(() -> new File(files, "main_bg_01.png").exists() && !settings.getSkinDownload()
                && new File(files, "skin_bg_03.png").exists()));
        File served = new File("stubs/server-data/download/memberskin/");
        // The stored profile image must be byte-for-byte equal to the file the server serves.
        assertArrayEquals(Files.readAllBytes(new File(served, "profile/profile_01.png").toPath()),
                Files.readAllBytes(new File(files, "profile_01.png").toPath()));

        // From the menu's Skin row: a served skin, then the main image, each shown on the next return.
        chooseSkin(0, 2);
        assertBackground(new File(served, "background/skin_bg_02.png"));
        chooseSkin(2, 0);
        assertBackground(new File(served, "background/main_bg_01.png"));

        main.doYoutube(null);
        Intent youtube = started().intent;
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/results?search_query=seventeen2", youtube.getDataString());

        // Back starts the home screen instead of finishing the main screen.
        main.doBack(null);
        Intent home = started().intent;
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    /** Opens the skin screen from the left menu (the current skin's row checked), taps the row, and returns. */
    private void chooseSkin(int checked, int row) {
        // Row 6 of the left menu opens SkinActivity, which is built here with the started intent.
        shadowOf((ListView) main.findViewById(R.id.left_listview)).performItemClick(6);
        IntentForResult next = started();
        assertEquals(SkinActivity.class.getName(), next.intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(SkinActivity.class, next.intent).setup().get().findViewById(R.id.skin_listview);
        assertEquals(checked, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(row);
        // Tapping a row finishes the skin screen, and the pause and resume after it stand in for
        // returning to the main screen.
        assertTrue(((Activity) list.getContext()).isFinishing());
        controller.pause().resume();
    }

    private void assertBackground(File served) throws Exception {
        byte[] png = Files.readAllBytes(served.toPath());
        // Compares only the pixel at (10, 10) of the served PNG with the same pixel of the shown
        // bitmap, waiting until they match.
        int expected = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(10, 10);
        ImageView background = main.findViewById(R.id.main_bg_imageview);
        assertTrue(AppHost.waitFor(() -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(10, 10) == expected));
    }
}
