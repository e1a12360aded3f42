/*
 * Exercises MainActivity's control panel and its battery menu row with the light stick connected,
 * and shows that both send the user to the connect screen when no stick is connected. setUp builds
 * the activity and waits for the battery guide alert, so start-up has reached that point before a
 * test acts. connect pauses the screen, connects the stick and resumes, and the other helpers tap
 * a control-panel button by its label, click a left-menu row, or drain started activities until
 * ConnectActivity appears.
 */
package com.gallavik.seventeen2.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Connect.ConnectActivity;
import com.gallavik.seventeen2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import standin.LightStick;

/** Jobs 4 and 5: the control panel and the battery menu row, with the light stick stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityControlTest {

    private LightStick stick;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        stick = AppHost.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        String notice = main.getString(R.string.kSTRING_BATTERY_GUIDE);
        // Waits for the battery guide alert that start-up shows, so the tests act on a screen that
        // has finished starting.
        assertTrue(AppHost.waitFor(() -> notice.equals(AppHost.alertMessage())));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The light stick connected while the main screen was covered by the connect screen. */
    private void connect() {
        controller.pause();
        AppHost.connect();
        controller.resume();
        // By the time the screen has resumed after the stick connected, isConnected must be true.
        assertTrue(main.isConnected);
    }

    /** Taps the control panel button with that label. */
    private void press(int label) {
        String text = main.getString(label);
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) main.findViewById(R.id.control_layout)).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                view.performClick();
                return;
            }
        }
        // Fails the test if no button carries exactly that label.
        throw new AssertionError("no button " + text);
    }

    private void tapMenuRow(int position) {
        ListView menu = main.findViewById(R.id.left_listview);
        // The menu is opened first; the row is clicked with a freshly built row view, using its
        // position as the id.
        main.doLeftView(null);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    private void opensConnectScreen() {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started != null && !ConnectActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertNotNull("connect screen started", started);
        assertEquals(10, started.requestCode);
    }

    @Test
    public void controlPanelButtonsAndSlidersDriveTheStick() {
        connect();
        // The open button toggles the panel; with a stick connected it opens, and the second click
        // further down closes it.
        main.findViewById(R.id.control_open_button).performClick();
        assertTrue(main.isOpenControlView);

        press(R.string.kSTRING_CONTROL_ON);
        assertTrue(AppHost.waitFor(stick::isLedOn));
        press(R.string.kSTRING_CONTROL_OFF);
        assertTrue(AppHost.waitFor(() -> !stick.isLedOn()));
        int[] modes = {R.string.kSTRING_CONTROL_PARTY, R.string.kSTRING_CONTROL_THERAPY, R.string.kSTRING_CONTROL_TWOCOLOR,
                R.string.kSTRING_CONTROL_CANDLE, R.string.kSTRING_CONTROL_RAINBOW};
        // Labels map to stick modes in order: party is mode 1 and rainbow is mode 5; for example
        // therapy, at index 1, must give mode 2.
        for (int i = 0; i < modes.length; i++) {
            int mode = i + 1;
            press(modes[i]);
            assertTrue("mode " + mode, AppHost.waitFor(() -> stick.getMode() == mode));
        }
        ((SeekBar) main.findViewById(R.id.control_color_slider)).setProgress(120);
        assertTrue(AppHost.waitFor(() -> stick.getColor() == 120));
        ((SeekBar) main.findViewById(R.id.control_brightness_slider)).setProgress(200);
        assertTrue(AppHost.waitFor(() -> stick.getBrightness() == 200));

        main.findViewById(R.id.control_open_button).performClick();
        assertFalse(main.isOpenControlView);
    }

    @Test
    public void batteryMenuRowShowsTheStickPercentage() {
        stick.setBattery(73);
        connect();
        tapMenuRow(1);
        View waiting = main.findViewById(R.id.downloadView);
        // The waiting overlay shows while the battery level is being read, and is gone once the
        // alert titled with the percentage appears.
        assertEquals(View.VISIBLE, waiting.getVisibility());
        String title = "Battery: 73%";
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null && title.contentEquals(shadowOf(AppHost.alert()).getTitle())));
        assertEquals(main.getString(R.string.kSTRING_ALERT_BATTERY_INFO), AppHost.alertMessage());
        assertEquals(View.GONE, waiting.getVisibility());
        // The battery row must have sent an 0xA1 request.
        assertTrue(stick.getRequests().contains(0xA1));
    }

    @Test
    public void withoutAStickThePanelAndTheBatteryRowLeadToTheConnectScreen() {
        // Without a stick the panel stays closed and the connect screen opens instead.
        main.findViewById(R.id.control_open_button).performClick();
        assertFalse(main.isOpenControlView);
        opensConnectScreen();
        // The LED-on action without a stick has to send nothing, which the empty request log
        // checks at the end.
        main.doLedOn(null);

        tapMenuRow(1);
        assertEquals(main.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), AppHost.alertMessage());
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        opensConnectScreen();
        // Eight steps of 250 ms give two seconds of host time for any delayed send before the log
        // is checked.
        for (int i = 0; i < 8; i++) AppHost.run(250);
        assertTrue(stick.getRequests().isEmpty());
    }
}
