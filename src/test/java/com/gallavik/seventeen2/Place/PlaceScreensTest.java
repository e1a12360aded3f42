/*
 * Runs ticket-to-stick flows against a started AppHost with a connected LightStick and a seat file
 * saved as current.json. A scan from PlaceActivity goes out as the ZXing scan intent. A past
 * ticket is refused with an alert; a valid one opens PlaceResultActivity, which finds the seat,
 * stores ConcertAllData and the date in GeneralHelper, writes the reordered control data to the
 * stick and ends with RESULT_OK. The typed path starts at BarcodeDirectActivity; there, a seat
 * missing from the file brings a not-found alert and the stick receives no 0xC5 request. written
 * turns stored data into the unsigned values the stick reports, so both compare as arrays.
 */
package com.gallavik.seventeen2.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Stadium.StadiumActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.LightStick;

/** Jobs 13 and 14: the ticket screens find the seat in the saved seat file and write it to the light stick. */
@RunWith(RobolectricTestRunner.class)
public class PlaceScreensTest {

    private LightStick stick;

    @Before
    public void setUp() throws Exception {
        // start hands back the stick, and connect links the app to it before any screen opens, so
        // writes have somewhere to go.
        stick = AppHost.start();
        AppHost.connect();
        // The seat file is saved through DownloadHelper under the name the screens read.
        DownloadHelper.getInstance(AppHost.app()).writeFile(Files.readAllBytes(Paths.get("stubs/server-data/current.json")), "current.json");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** What the stick must hold for the seat: the values of getControlData(), as unsigned bytes. */
    static int[] written(StadiumActivity.ConcertAllData data) {
        // Masking with 0xFF turns a signed byte such as -56 back into 200, the form the stick
        // reports.
        return Arrays.stream(data.getControlData().split(",")).mapToInt(v -> Integer.parseInt(v) & 0xFF).toArray();
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // The next started intent is built into the screen itself, so its extras arrive as they
        // would on a device.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void scannedTicketWritesItsSeatAndAPastOrUnknownTicketIsRefused() {
        PlaceActivity place = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        place.doScan(null);
        Intent scan = shadowOf(place).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The date 2000-05-01 is in the past, so the direct-failed alert shows and no screen
        // starts.
        shadowOf(place).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "2000050102023"));
        assertEquals(place.getString(R.string.kSTRING_DIRECT_FAILED), AppHost.alertMessage());
        assertNull(shadowOf(place).getNextStartedActivity());
        // The alert is dismissed before the next scan.
        AppHost.press(AlertDialog.BUTTON_POSITIVE);

        // Section 2 (B), row 2, seat 3: its data "0" takes the zone's default.
        place.doScan(null);
        shadowOf(place).receiveResult(shadowOf(place).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2099050102023"));
        PlaceResultActivity result = started(place, PlaceResultActivity.class);
        TextView status = result.findViewById(R.id.place_result_text);
        // The write completes asynchronously, so waitFor polls until the status text reads
        // success.
        assertTrue(AppHost.waitFor(() -> result.getString(R.string.kSTRING_PLACE_WRITE_SUCCESS).contentEquals(status.getText())));
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());

        StadiumActivity.ConcertAllData stored = GeneralHelper.getInstance(result).getConcertAllData();
        assertEquals("2099-05-01", GeneralHelper.getInstance(result).getConcertDate());
        assertEquals(1, stored.getDateIndex());
        assertEquals("B", stored.getZone());
        assertEquals("3", stored.getSeat());
        // The original keeps the zone's default as read; getControlData gives the reordered form.
        assertTrue(stored.getControlDataOrignal().startsWith("14,17,20,23,26,"));
        // The stick must hold the reordered, masked values, not the original order.
        assertEquals(Arrays.toString(written(stored)), Arrays.toString(stick.getControlData()));

        result.doClose(null);
        // Closing the result finishes PlaceActivity too, so the whole chain ends.
        assertTrue(result.isFinishing() && place.isFinishing());

        PlaceResultActivity shown = Robolectric.buildActivity(PlaceResultActivity.class,
                new Intent(AppHost.app(), PlaceResultActivity.class).putExtra("hasBarcode", true)).setup().get();
        // Opened with only hasBarcode and no barcode, the screen shows seat 3, the one stored by
        // the flow above.
        assertEquals(shown.getString(R.string.kSTRING_PLACE_SEAT, "3"), ((TextView) shown.findViewById(R.id.place_seat_text)).getText().toString());
    }

    @Test
    public void typedTicketWithNoSeatSaysSoAndWritesNothing() {
        BarcodeDirectActivity direct = Robolectric.buildActivity(BarcodeDirectActivity.class).setup().get();
        ((EditText) direct.findViewById(R.id.place_direct_textfield)).setText("2099050102099");
        // The typed code has a future date but names no seat in the file.
        direct.doDone(null);
        PlaceResultActivity result = started(direct, PlaceResultActivity.class);
        // The lookup is given 500 ms before the alert is checked.
        AppHost.run(500);
        assertEquals(result.getString(R.string.kSTRING_PLACE_NOT_FOUND), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the not-found alert closes the result screen.
        assertTrue(result.isFinishing());
        // The stick never received request 0xC5 during this flow.
        assertFalse(stick.getRequests().contains(0xC5));
    }
}
