/*
 * Drives the seat choice screen StadiumActivity against a started AppHost and LightStick, with
 * current.json saved through DownloadHelper. open can move the file's 2099-05-01 date elsewhere;
 * it builds the screen with window focus so the date picker opens, and it keeps the latest dialog
 * for settle to wait on. pick turns the shared wheel and confirms it. The first test walks isValid
 * through its states in order, each naming the next missing part. The other two pick a full seat,
 * in client mode from the file and in server mode from the seats API. confirm then checks the
 * stored ConcertAllData, the seat extra, the next screen's zone, the stick's values and RESULT_OK
 * on both screens.
 */
package com.gallavik.seventeen2.Stadium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Common.CustomViews.Stadium_Picker_Dialog;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Place.ConcertJsonParser;
import com.gallavik.seventeen2.Place.ControlDataTransferActivity;
import com.gallavik.seventeen2.Place.PlaceConfirmActivity;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Stadium.StadiumActivity.ConcertAllData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import standin.ContentServer;
import standin.LightStick;

/** Job 12: the seat choice, its checks and the hand-over to the confirm screens (job 14). */
@RunWith(RobolectricTestRunner.class)
public class StadiumActivityTest {

    private LightStick stick;
    private StadiumActivity stadium;
    /**
     * The dialog showing right after open; settle waits for it to close and passes at once when it
     * is null.
     */
    private Dialog progress;

    @Before
    public void setUp() throws Exception {
        stick = AppHost.start();
        AppHost.connect();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open(String seatFile) throws Exception {
        // The stub is read afresh on each open, so the date replacement always starts from the
        // saved file.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server-data/current.json")), StandardCharsets.UTF_8);
        // An empty seatFile keeps the file as read; otherwise each "2099-05-01" becomes the given
        // date, so "2000-05-01" puts the first date in the past.
        DownloadHelper.getInstance(AppHost.app()).writeFile(seatFile.isEmpty() ? json.getBytes(StandardCharsets.UTF_8)
                : json.replace("2099-05-01", seatFile).getBytes(StandardCharsets.UTF_8), "current.json");
        // The window gets focus once shown, as on a device: the date picker opens.
        stadium = Robolectric.buildActivity(StadiumActivity.class).setup().windowFocusChanged(true).get();
        // Taken right after setup, so later dialogs such as alerts are not what settle waits on.
        progress = ShadowDialog.getLatestDialog();
    }

    /** Turns the wheel to the item and presses the pick button; waits for a server answer it asks for. */
    private void pick(int position) {
        ((WheelPicker) stadium.findViewById(R.id.stadium_type_wheel)).setSelectedItemPosition(position);
        // itemSelected with a null view stands for pressing the pick button.
        stadium.itemSelected(null);
        settle();
    }

    private void settle() {
        // With the server stopped or slow, the wait fails here rather than letting the next pick
        // meet stale wheel items.
        assertTrue(AppHost.waitFor(() -> progress == null || !progress.isShowing()));
    }

    /** isValid's answer (its type is private to the screen). */
    private String valid() {
        // The cast makes String.valueOf take its Object overload, which gives the result's
        // toString name.
        return String.valueOf((Object) stadium.isValid());
    }

    private String text(int id) {
        return ((Button) stadium.findViewById(id)).getText().toString();
    }

    /** Confirms on the next screen and checks the seat reached the stick and both screens closed with RESULT_OK. */
    private void confirm(Class<? extends PlaceConfirmActivity> type, String controlData) {
        Intent next = shadowOf(stadium).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ConcertAllData stored = GeneralHelper.getInstance(stadium).getConcertAllData();
        // The stored original, before reordering, must equal the expected 40 values.
        assertEquals(controlData, stored.getControlDataOrignal());
        // The seat extra sent to the next screen must carry the same index as the stored seat.
        assertEquals(stored.getSeatIndex(), ((ConcertJsonParser.SeatData) next.getParcelableExtra("seat")).index);

        PlaceConfirmActivity screen = Robolectric.buildActivity(type, next).setup().get();
        assertEquals(screen.getString(R.string.kSTRING_PLACE_ZONE, stored.getZone()),
                ((TextView) screen.findViewById(R.id.place_zone_text)).getText().toString());
        screen.doDone(null);
        assertTrue(AppHost.waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Reordered values masked to unsigned bytes, the form the stick reports.
        int[] expected = Arrays.stream(stored.getControlData().split(",")).mapToInt(v -> Integer.parseInt(v) & 0xFF).toArray();
        assertEquals(Arrays.toString(expected), Arrays.toString(stick.getControlData()));

        // Returning RESULT_OK to the stadium screen makes it finish with RESULT_OK as well.
        shadowOf(stadium).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(stadium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stadium).getResultCode());
    }

    @Test
    public void checksFailInOrderUntilEverySeatPartIsChosen() throws Exception {
        open("2000-05-01");
        // The moved first date leaves the state on VALID_DATE, and doDone then shows the date
        // alert.
        assertEquals("VALID_DATE", valid());
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_TICKET_DATE_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);

        // Picking the past first date brings the late alert at once, and the state becomes
        // VALID_DATE_LATE.
        pick(0);
        assertEquals(stadium.getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("VALID_DATE_LATE", valid());
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);

        stadium.doDate(null);
        // The second date is in the future, so only the zone is now missing.
        pick(1);
        assertEquals("VALID_ZONE", valid());
        // Asking for rows before a zone is chosen shows the order alert.
        stadium.doRowBtn(null);
        assertEquals(stadium.getString(R.string.kSTRING_SELECT_ORDER_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);

        stadium.doZoneBtn(null);
        pick(0);
        assertEquals("VALID_ROW", valid());
        stadium.doRowBtn(null);
        pick(0);
        // VALID_SEAT means the seat is still missing, so doDone alerts and starts nothing.
        assertEquals("VALID_SEAT", valid());
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_DIRECT_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(stadium).getNextStartedActivity());

        stadium.doSeatBtn(null);
        pick(0);
        // With the seat picked, every part is chosen and the state is VALID_SUCCESS.
        assertEquals("VALID_SUCCESS", valid());

        // The stadium list dialog hands the tapped index to its listener.
        int[] chosen = {-1};
        // The picker dialog is built apart from the screen's state, so it can be checked here on
        // its own.
        new Stadium_Picker_Dialog(stadium, "", new ArrayList<>(Arrays.asList("one", "two")), (d, which) -> chosen[0] = which).show();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, chosen[0]);
    }

    @Test
    public void clientModeSeatGoesToPlaceConfirmAndOntoTheStick() throws Exception {
        open("");
        // Position 1 is the second date, 2099-05-02.
        pick(1);
        assertEquals("2099-05-02", text(R.id.stadium_dateinputview));
        stadium.doZoneBtn(null);
        pick(1);
        stadium.doRowBtn(null);
        pick(0);
        stadium.doSeatBtn(null);
        // Zone position 1 gave "B", and seat position 2 gives "3".
        pick(2);
        assertEquals("B", text(R.id.stadium_zonebtnview));
        assertEquals("3", text(R.id.stadium_seatbtnview));
        stadium.doDone(null);
        // Seat data "0": the zone's default is taken.
        confirm(PlaceConfirmActivity.class, "14,17,20,23,26,29,32,35,38,41,44,47,50,53,56,59,62,65,68,71,74,77,80,83,86,89,92,95,98,101,104,107,110,113,116,119,2,5,8,11");
        // The second date is stored with date index 2.
        assertEquals(2, GeneralHelper.getInstance(stadium).getConcertAllData().getDateIndex());
    }

    @Test
    public void serverModeSeatComesFromTheSeatsApiAndGoesToControlDataTransfer() throws Exception {
        // Seat method 1 takes seats from the seats API, and the main server URL points at main2/
        // under ROOT_SERVER.
        GeneralHelper.getInstance(AppHost.app()).setSeatMethodType(1);
        GeneralHelper.getInstance(AppHost.app()).setMainServerUrl(Constants.ROOT_SERVER + "main2/");
        open("");
        // Waits for the request the screen makes as it opens.
        settle();
        pick(1);
        // With only a date the seat is missing.
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_DIRECT_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        // A failed section list: confirming the wheel's old labels picks nothing.
        ContentServer.stop();
        stadium.doZoneBtn(null);
        settle();
        pick(0);
        // The server is restarted on the port taken from ROOT_SERVER, so later requests reach it
        // again.
        ContentServer.start(URI.create(Constants.ROOT_SERVER).getPort());
        // A seat in zone B, then zone A: B's row and seat are not kept.
        stadium.doZoneBtn(null);
        settle();
        pick(1);
        stadium.doRowBtn(null);
        settle();
        pick(0);
        stadium.doSeatBtn(null);
        settle();
        pick(0);
        // Changing the zone to A clears B's row and seat, so the next doDone shows the
        // missing-part alert.
        stadium.doZoneBtn(null);
        settle();
        pick(0);
        stadium.doDone(null);
        assertEquals(stadium.getString(R.string.kSTRING_DIRECT_FAILED), AppHost.alertMessage());
        AppHost.press(AlertDialog.BUTTON_POSITIVE);
        stadium.doRowBtn(null);
        settle();
        pick(0);
        stadium.doSeatBtn(null);
        settle();
        pick(2);
        // Every button shows its part: the second date, zone A, row 1 and seat 3.
        assertEquals("2099-05-02", text(R.id.stadium_dateinputview));
        assertEquals("A", text(R.id.stadium_zonebtnview));
        assertEquals("1", text(R.id.stadium_rowbtnview));
        assertEquals("3", text(R.id.stadium_seatbtnview));
        stadium.doDone(null);
        // peek leaves the intent queued, so confirm can still take it as the next started screen.
        Intent next = shadowOf(stadium).peekNextStartedActivity();
        @SuppressWarnings("unchecked")
        HashMap<Integer, ConcertJsonParser.ExtData> ext = (HashMap<Integer, ConcertJsonParser.ExtData>) next.getSerializableExtra("ext");
        // The "ext" extra is the seat's ext map keyed by index, and index 1 is present.
        assertTrue(ext.get(1).control_data.startsWith("33,36,39,"));
        // Seat data "0": the section's default 40 values reach the stick.
        confirm(ControlDataTransferActivity.class, "7,10,13,16,19,22,25,28,31,34,37,40,43,46,49,52,55,58,61,64,67,70,73,76,79,82,85,88,91,94,97,100,103,106,109,112,115,118,1,4");
        // The stored zone is A, the zone chosen last, not the earlier B.
        assertEquals("A", GeneralHelper.getInstance(stadium).getConcertAllData().getZone());
    }
}
