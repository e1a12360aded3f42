/*
 * Checks GeneralHelper's battery clamping and date rules, ServerSettingParser's lookups and
 * control-data ordering, and DownloadHelper's local files and downloads. Dates come from day(),
 * relative to today, so the tests do not depend on a fixed calendar day. The settings test loads
 * the bundled setting asset before querying it, and the download test runs against a ContentServer
 * on a free port, which is stopped in a finally block.
 */
package com.gallavik.seventeen2.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Stadium.StadiumActivity;
import com.gallavik.seventeen2.gaiaotau.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats today shifted by offset days with the given pattern, using Locale.US so the digits
     * are ASCII.
     */
    private static String day(int offset, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(cal.getTime());
    }

    @Test
    public void batteryDatesBarcodesAndZeroData() {
        GeneralHelper helper = GeneralHelper.getInstance(context);
        // Percentages are clamped to 0..100: 150 gives 100 and -3 gives 0.
        assertEquals(57, helper.getPercentValue(57));
        assertEquals(100, helper.getPercentValue(150));
        assertEquals(0, helper.getPercentValue(-3));

        // Yesterday counts as valid and today does not.
        assertTrue(helper.ticketValidData(day(-1, "yyyy-MM-dd")));
        assertFalse(helper.ticketValidData(day(0, "yyyy-MM-dd")));
        StadiumActivity.ConcertAllData stored = new StadiumActivity.ConcertAllData();
        stored.setDate(day(-2, "yyyy-MM-dd"));
        helper.putExtraConcertAllData(stored);
        // The no-argument form reads the concert data stored just above, dated two days back.
        assertTrue(GeneralHelper.from(context).ticketValidData());

        // The input is a yyyyMMdd date followed by five digits. Today passes, while yesterday, an
        // impossible 31 February and a bare year all fail.
        assertTrue(helper.checkPlaceInfoDate(day(0, "yyyyMMdd") + "01023"));
        assertFalse(helper.checkPlaceInfoDate(day(-1, "yyyyMMdd") + "01023"));
        assertFalse(helper.checkPlaceInfoDate("20990231" + "01023"));
        assertFalse(helper.checkPlaceInfoDate("2099"));

        // Spaces inside the list are tolerated when each value is zero.
        assertTrue(helper.isControlDataZero("0,0, 0"));
        assertFalse(helper.isControlDataZero("0,0,1"));
    }

    @Test
    public void settingsLookupsAndControlDataOrdering() {
        ServerSettingParser parser = ServerSettingParser.getInstance();
        parser.setServerSetting(Utils.loadSettingFromAsset(context));
        String model = GeneralHelper.DeviceModelName.LIGHT_STICK_1020.valueOf();
        assertTrue(parser.getSearchNames(Constants.KPOP_GROUP_NAME).contains("SEVENTEEN2_STICK"));
        assertEquals("statistics/seat", parser.getProductSetting(Constants.KPOP_GROUP_NAME, model).get("seat_statistics_url"));
        assertTrue(parser.getProductSetting(Constants.KPOP_GROUP_NAME, "unknown").isEmpty());
        assertTrue(parser.getProductSetting("other group", model).isEmpty());
        assertTrue(parser.getUIFormat(Constants.KPOP_GROUP_NAME).containsKey("progress_tint_color"));
        // After unparseable input, the search names still contain the stick name.
        parser.setServerSetting("not json");
        assertTrue(parser.getSearchNames(Constants.KPOP_GROUP_NAME).contains("SEVENTEEN2_STICK"));

        StringBuilder csv = new StringBuilder();
        // Builds 40 values 0, 7, ..., 273. These are masked with 0xFF to compare with byte output;
        // for example, 273 becomes 17.
        for (int i = 0; i < 40; i++) csv.append(i == 0 ? "" : ",").append(i * 7);
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        data.setControlData(csv.toString());
        data.setDateIndex(2);
        String[] device = data.getControlData().split(",");
        for (int i = 0; i < 40; i++) device[i] = String.valueOf(Integer.parseInt(device[i]) & 0xFF);
        // With true, the ordering equals the control data that ConcertAllData gives for date index
        // 2, after masking.
        assertArrayEquals(device, parser.orderingControlData(csv.toString().split(","), (byte) 2, true));
        // With false, index 11 holds the last input value, 39*7 = 273, masked to 17.
        assertEquals(String.valueOf(39 * 7 & 0xFF), parser.orderingControlData(csv.toString().split(","), (byte) 2, false)[11]);
        // A three-value input keeps its length of three.
        assertEquals(3, parser.orderingControlData(new String[] {"1", "2", "3"}, (byte) 0, true).length);
    }

    @Test
    public void localFilesRoundTripAndDownloads() throws Exception {
        DownloadHelper files = DownloadHelper.getInstance(context);
        // The written JSON reads back as a parsed object, and after removal the load gives null.
        files.writeFile("{\"version\":\"5\"}".getBytes(StandardCharsets.UTF_8), "skin_version.json");
        assertEquals("5", files.loadLocalVersion("skin_version.json").getString("version"));
        files.removeLocalVersion("skin_version.json");
        assertNull(files.loadLocalVersion("skin_version.json"));

        ContentServer.start(0);
        try {
            String main = "http://localhost:" + ContentServer.start(0).getAddress().getPort() + "/main/";
            // The downloaded body is saved under the given name and read back as JSON that has
            // seatJson.
            files.doDownload(main + "api/seats/search/current", "current.json");
            assertTrue(files.loadLocalVersion("current.json").has("seatJson"));
            try {
                // A path the server does not have surfaces as an IOException.
                files.doDownload(main + "download/none.bin", "none.bin");
                fail("missing file");
            } catch (IOException expected) {
            }
        } finally {
            ContentServer.stop();
        }
    }
}
