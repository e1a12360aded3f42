/*
 * Drives the APICallTester screen, which sends seat statistics to ContentServer a given number of
 * times at a given interval and shows counts of successes and failures. setUp starts the server on
 * port 8180 and points the main server URL at it. It also loads the product settings from the
 * asset, since statistics requests are skipped without them. One test runs a batch against the
 * live server and then against the stopped server. The other checks that a zero count or a blank
 * interval is refused with an alert before anything is sent.
 */
package com.gallavik.seventeen2.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.gallavik.seventeen2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class APICallTesterTest {

    private APICallTester tester;

    @Before
    public void setUp() throws Exception {
        // The fixed port must match the URL set two lines below.
        ContentServer.start(8180);
        APIClient.setContext(RuntimeEnvironment.getApplication());
        GeneralHelper.getInstance(RuntimeEnvironment.getApplication()).setMainServerUrl("http://localhost:8180/main/");
        // init must run before getInstance is used on the next line.
        ServerSettingParser.init(RuntimeEnvironment.getApplication());
        ServerSettingParser.getInstance().setServerSetting(
                com.gallavik.seventeen2.gaiaotau.Utils.loadSettingFromAsset(RuntimeEnvironment.getApplication()));
        tester = Robolectric.buildActivity(APICallTester.class).setup().get();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    private void enter(int field, String text) {
        ((EditText) tester.findViewById(field)).setText(text);
    }

    private String shown(int view) {
        return ((TextView) tester.findViewById(view)).getText().toString();
    }

    @Test
    public void sendsTheStatisticsTheGivenNumberOfTimesAndCountsSuccessesAndFailures() throws Exception {
        int before = ContentServer.statistics().size();
        enter(R.id.request_count_textfield, "3");
        enter(R.id.send_interval_textfield, "300");
        tester.clickedTestStart(null);

        // Advances the main looper in 10 ms steps and sleeps 10 ms of real time so the HTTP
        // replies can arrive. It gives up after 10 s and lets the assertion report the count.
        long end = System.currentTimeMillis() + 10000;
        while (!shown(R.id.response_sucesscount_textview).equals("3") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("3", shown(R.id.response_sucesscount_textview));
        assertEquals(3, ContentServer.statistics().size() - before);
        // The first new statistic carries seat_data as a form-encoded "1,1,1", where %2C is the
        // comma.
        assertTrue(ContentServer.statistics().get(before).contains("seat_data=1%2C1%2C1"));

        // With the server stopped, each request counts as a failure.
        tester.clickedTestStop(null);
        // With the server gone, each of the two sends lands in the failure counter.
        ContentServer.stop();
        enter(R.id.request_count_textfield, "2");
        enter(R.id.send_interval_textfield, "300");
        tester.clickedTestStart(null);
        end = System.currentTimeMillis() + 20000;
        while (!shown(R.id.response_failcount_textview).equals("2") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals("2", shown(R.id.response_failcount_textview));
        // The success count shows 0 after the second run, so the counters restart with each start.
        assertEquals("0", shown(R.id.response_sucesscount_textview));
    }

    @Test
    public void zeroCountOrZeroIntervalIsRefusedWithAnAlert() {
        int before = ContentServer.statistics().size();
        enter(R.id.request_count_textfield, "0");
        enter(R.id.send_interval_textfield, "100");
        tester.clickedTestStart(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);

        // Dismissed so that the next isShowing check sees the alert raised for the blank interval,
        // not this one.
        ShadowDialog.getLatestDialog().dismiss();
        enter(R.id.request_count_textfield, "2");
        enter(R.id.send_interval_textfield, "");
        tester.clickedTestStart(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second of looper time later, no statistic has reached the server for either refused
        // start.
        assertEquals(before, ContentServer.statistics().size());
    }
}
