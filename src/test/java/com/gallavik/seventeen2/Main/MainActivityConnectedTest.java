/*
 * Drives MainActivity through a connection to the light stick and through the firmware and
 * seat-data flows that follow, checking the stick's request log, the alerts shown, the screens
 * started and the statistics posted to the content server. setUp points the main server URL at the
 * content server, builds the activity and waits until downloadServerSetting has stored firmware V2
 * version 1.3, which the firmware checks later compare against. connect fakes the ConnectActivity
 * round trip, connectAndRead also waits for a new 0xCA request, and update runs a started firmware
 * screen to its success alert and returns the first statistics line it posted.
 */
package com.gallavik.seventeen2.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Connect.ConnectActivity;
import com.gallavik.seventeen2.FirmwareUpdate.FirmwareV1UpdateActivity;
import com.gallavik.seventeen2.FirmwareUpdate.FirmwareV2UpdateActivity;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Place.PlaceConfirmActivity;
import com.gallavik.seventeen2.QnA.QnAActivity;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Stadium.StadiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;
import standin.LightStick;

/**
 * Jobs 6 and 7: what follows a connection (ConnectActivity's RESULT_OK, request 10) and the
 * firmware updates from the menu and the Q&A factory initialisation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConnectedTest {

    /**
     * Tests set its model, version and battery before connecting, and read its request log,
     * version and control data afterwards.
     */
    private LightStick stick;
    private GeneralHelper helper;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        stick = AppHost.start();
        helper = GeneralHelper.getInstance(AppHost.app());
        // Set before the activity is built, so the main screen's server calls go to the content
        // server's "main/" path.
        helper.setMainServerUrl(Constants.ROOT_SERVER + "main/");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Called directly, and the wait below makes sure the server's firmware version is stored
        // before any test connects; otherwise the firmware alerts could be decided on a missing
        // version.
        main.downloadServerSetting();
        assertTrue(AppHost.waitFor(() -> "1.3".equals(helper.getFirmwareV2())));
    }

    @After
    public void tearDown() {
        // Stopped after every test so that the next one starts with a fresh stick and fresh server
        // state.
        AppHost.stop();
    }

    /** The next screen of that class the activity started (the ones before it are skipped). */
    private static Intent next(Activity from, Class<?> type) {
        Intent intent;
        // Every started intent of another class is consumed and dropped, so a later call cannot
        // see it; the loop ends at the first match or when none is left.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getSimpleName() + " started", intent);
        return intent;
    }

    /** The showing alert with that message, or null. */
    private AlertDialog dialog(int message) {
        String text = main.getString(message);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, so when an older copy of the same alert is still showing, the most recent
        // one is returned.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // getMessage returns a CharSequence, so it is turned into a String before the
            // comparison with equals.
            if (d.isShowing() && d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private void press(int message, int button) {
        // The alert can be posted asynchronously, so the helper waits for it; the failure message
        // is the expected text.
        assertTrue(main.getString(message), AppHost.waitFor(() -> dialog(message) != null));
        dialog(message).getButton(button).performClick();
        // Lets the work posted by the click handler run before the test goes on.
        AppHost.run(0);
    }

    private long count(int opcode) {
        // Counts every request with that opcode since the test began; callers compare a count
        // taken before and after a step.
        return stick.getRequests().stream().filter(o -> o == opcode).count();
    }

    /** ConnectActivity covers the main screen, connects the stick and ends with RESULT_OK. */
    private void connect() {
        main.openConnectActivity();
        Intent connect = next(main, ConnectActivity.class);
        // The pause comes first, mirroring ConnectActivity covering the screen: the result is
        // delivered to a paused activity, and onResume runs only after it.
        controller.pause();
        AppHost.connect();
        shadowOf(main).receiveResult(connect, Activity.RESULT_OK, null);
        controller.resume();
    }

    /** Waits for the C6/C8/CA read chain that follows a connection and for the main screen's answer. */
    private void connectAndRead() {
        // The baseline is taken before connecting, so a 0xCA request from an earlier connection
        // cannot satisfy the wait below.
        long reads = count(0xCA);
        connect();
        assertTrue(AppHost.waitFor(() -> count(0xCA) > reads));
        // A further 500 ms of host time, so an alert raised by the read result is showing before
        // the caller looks for it.
        AppHost.run(500);
    }

    /** Runs the firmware screen the main screen started; returns the statistics it posted. */
    private String update(Class<? extends FirmwareV1UpdateActivity> type, Intent intent, String version) {
        // The statistics list only grows, so the entry at this index is the first one posted by
        // the screen started below.
        int before = ContentServer.statistics().size();
        ActivityController<? extends FirmwareV1UpdateActivity> screen = Robolectric.buildActivity(type, intent).setup();
        assertTrue(AppHost.waitFor(() -> ContentServer.statistics().size() > before));
        // The stick must already report the expected version when the success alert appears.
        assertEquals(version, stick.getVersion());
        press(R.string.kSTRING_FIRMWARE_SUCCESS, DialogInterface.BUTTON_POSITIVE);
        // The success alert's positive button has to finish the firmware screen.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Returns the entry at the index recorded before the screen started, not the latest entry.
        return ContentServer.statistics().get(before);
    }

    /** The posted statistics name the stick's old and the server's new firmware version. */
    private static void assertVersions(String posted, String oldVersion, String newVersion) {
        // Splitting on spaces and ampersands separates the request path from each key=value pair;
        // for example "api/statistics/firmware
        // result=1&firmware_oldversion=1.0&firmware_newversion=1.3" yields both version tokens,
        // whatever their order.
        assertTrue(posted, List.of(posted.split("[ &]")).containsAll(
                List.of("firmware_oldversion=" + oldVersion, "firmware_newversion=" + newVersion)));
    }

    private static StadiumActivity.ConcertAllData seat() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setName("SEVENTEEN2 CONCERT");
        data.setDate("2099-05-02");
        data.setDateIndex(2);
        data.setZone("A");
        data.setZoneIndex(1);
        data.setRow("1");
        data.setRowIndex(1);
        data.setSeat("2");
        data.setSeatIndex(2);
        // Forty comma-separated values; the seat-file test expects the first one, 64, to reach the
        // stick's control data once this seat is written.
        data.setControlData("64,67,70,73,76,79,82,85,88,91,94,97,100,103,106,109,112,115,118,1,4,7,10,13,16,19,22,25,28,31,34,37,40,43,46,49,52,55,58,61");
        return data;
    }

    @Test
    public void oldFirmwareOfA1010StickIsOfferedAfterConnectingAndTheMenuUpdateLeavesItOnTheServerVersion() {
        // A 1010-model stick at its default firmware, which the posted statistics report as 1.0,
        // gets the firmware-needed alert as soon as it connects.
        stick.setModel1010(true);
        connect();
        press(R.string.kSTRING_ALERT_FIRMWARE_NEED, DialogInterface.BUTTON_NEGATIVE);
        // Declining the update must leave the stick without any 0xC6 request.
        assertFalse(stick.getRequests().contains(0xC6));

        // The menu's firmware check offers the same alert again; this time accepting it starts
        // FirmwareV1UpdateActivity.
        main.updateFirmware();
        press(R.string.kSTRING_ALERT_FIRMWARE_NEED, DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(main, FirmwareV1UpdateActivity.class);
        // Read with a default of true, so the assertion only passes if the intent carries this
        // extra set to false.
        assertFalse(intent.getBooleanExtra("", true));
        // The stick must end on 1.3, the server version stored during setUp.
        String posted = update(FirmwareV1UpdateActivity.class, intent, "1.3");
        assertTrue(posted, posted.startsWith("api/statistics/firmware ") && posted.contains("result=1"));
        assertVersions(posted, "1.0", "1.3");
    }

    @Test
    public void newSeatFileIsDownloadedAndTheStickIsResetThroughTheWriteChain() {
        // Version 1.3 equals the server's, so no firmware alert appears and only the seat file
        // path runs.
        stick.setVersion(1, 3);
        // No seat chosen yet, and the file comes after the 2 s check: the waiting overlay still goes.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in the list instead of being run, which holds back the seat
        // file download.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        connect();
        assertTrue(AppHost.waitFor(() -> !held.isEmpty()));
        // The normal executor is restored once the download task has been captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Two seconds of host time pass while the download is still held, so the 2 s check runs
        // before the file exists.
        AppHost.run(2000);
        // The held download then runs on its own thread, and the test waits until it has stored
        // seat file version 3.
        new Thread(held.get(0)).start();
        assertTrue(AppHost.waitFor(() -> "3".equals(helper.getSeatFileVersion())));
        AppHost.run(1000);
        assertEquals(View.GONE, main.findViewById(R.id.downloadView).getVisibility());

        // The stored seat file version is set back to "2" and a seat is saved and written to the
        // stick directly, so the next connection finds a newer file on the server.
        helper.setSeatFileVersion("2");
        helper.setConcertAllData(seat());
        AppHost.connect().requestC5(seat());
        AppHost.run(300);
        // The stick now holds the first control value of the seat data.
        assertEquals(64, stick.getControlData()[0]);
        connect();
        // Reconnecting downloads version 3 and shows the success alert; accepting it runs the
        // write chain.
        press(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(DownloadHelper.getInstance(main).loadLocalVersion("current.json"));
        assertEquals("3", helper.getSeatFileVersion());
        List<Integer> asked = stick.getRequests();
        // The last three requests must be 0xC5, 0xC7 and 0xC9, in that order.
        assertEquals(List.of(0xC5, 0xC7, 0xC9), asked.subList(asked.size() - 3, asked.size()));
        // The saved seat loses its original control data, and the stick's control values at
        // positions 0 and 15 sum to 0.
        assertEquals("", helper.getConcertAllData().getControlDataOrignal());
        assertEquals(0, stick.getControlData()[0] + stick.getControlData()[15]);
    }

    @Test
    public void readBackDiffersUntilTheSeatIsWrittenThenMatches() {
        // The seat file is current and a seat is chosen, but nothing has been written to the stick
        // yet.
        stick.setVersion(1, 3);
        helper.setSeatFileVersion("3");
        helper.setConcertAllData(seat());
        // Save with the stick not connected: the connect-first alert, nothing sent, the screen stays.
        ActivityController<PlaceConfirmActivity> offline = Robolectric.buildActivity(PlaceConfirmActivity.class,
                new Intent(main, PlaceConfirmActivity.class)).setup();
        AppHost.run(0);
        // Saving without a connection must show the connect-first alert and send nothing.
        offline.get().doDone(null);
        assertEquals(main.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), AppHost.alertMessage());
        assertFalse(offline.get().isFinishing() || stick.getRequests().contains(0xC5));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        offline.pause().stop().destroy();

        // The first read after connecting differs from the saved seat, so the different-data alert
        // is expected.
        connectAndRead();
        press(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA, DialogInterface.BUTTON_POSITIVE);

        ActivityController<PlaceConfirmActivity> confirm = Robolectric.buildActivity(PlaceConfirmActivity.class,
                new Intent(main, PlaceConfirmActivity.class)).setup();
        // Saving while connected must finish the confirm screen with RESULT_OK.
        confirm.get().doDone(null);
        assertTrue(AppHost.waitFor(confirm.get()::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        confirm.pause().stop().destroy();

        // After the write, a fresh read matches the saved seat, so no different-data alert is
        // showing.
        connectAndRead();
        assertEquals(null, dialog(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA));
    }

    @Test
    public void menuCheckOnCurrentFirmwareSaysSoAndQnaInitialisationInstallsTheFactoryFirmware() {
        stick.setVersion(1, 3);
        helper.setSeatFileVersion("3");
        // Stick and seat file both current, so the menu's firmware check shows the firmware-recent
        // alert.
        connectAndRead();
        main.updateFirmware();
        press(R.string.kSTRING_ALERT_FIRMWARE_RECENT, DialogInterface.BUTTON_POSITIVE);

        main.openQnaActivity();
        Intent qnaIntent = next(main, QnAActivity.class);
        QnAActivity qna = Robolectric.buildActivity(QnAActivity.class, qnaIntent).setup().get();
        // The factory initialisation is confirmed on the Q&A screen, which finishes; its result
        // code is then handed to the main screen by hand.
        qna.doFirmwareInit(null);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(qna.isFinishing());
        shadowOf(main).receiveResult(qnaIntent, shadowOf(qna).getResultCode(), null);

        // The main screen asks to initialise the firmware; accepting starts
        // FirmwareV2UpdateActivity, whose boolean extra this time is true.
        press(R.string.kSTRING_ALERT_FIRMWARE_INIT, DialogInterface.BUTTON_POSITIVE);
        Intent intent = next(main, FirmwareV2UpdateActivity.class);
        assertTrue(intent.getBooleanExtra("", false));
        // The factory update takes the stick from 1.3 down to 1.0, and the statistics go to the
        // factoryFirmware path.
        String posted = update(FirmwareV2UpdateActivity.class, intent, "1.0");
        assertTrue(posted, posted.startsWith("api/statistics/factoryFirmware "));
        assertVersions(posted, "1.3", "1.0");
    }
}
