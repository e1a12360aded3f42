/*
 * Checks the manual barcode entry screen. isValid accepts a 13-character code that starts with
 * today's date as yyyyMMdd. It refuses short codes, past dates and impossible dates with an alert
 * dialog. doDone starts PlaceResultActivity with the typed text as the "barcode" extra only for
 * valid input.
 */
package com.gallavik.seventeen2.Place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.gallavik.seventeen2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDirectActivityTest {

    private BarcodeDirectActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BarcodeDirectActivity.class).setup().get();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.place_direct_textfield)).setText(text);
    }

    @Test
    public void typedBarcodeOfTodayOpensThePlaceResult() {
        // Locale.US keeps the digits ASCII whatever the device locale; using today means the code
        // is never in the past.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Eight date digits, then "0102" and "3", make 13 characters.
        type(today + "0102" + "3");
        assertTrue(activity.isValid());

        activity.doDone(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(today + "01023", next.getStringExtra("barcode"));
    }

    @Test
    public void shortOrPastOrUnrealDateIsRefusedWithAnAlert() {
        // Nine characters are too short even with a future date, and the refusal shows a dialog.
        type("209901010");
        assertFalse(activity.isValid());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A 2000 date is in the past.
        type("2000010101023");
        assertFalse(activity.isValid());
        // Month 13 of 2099 is not a real date, so the code is refused even though its year is in
        // the future.
        type("2099133101023");
        assertFalse(activity.isValid());

        // After invalid input doDone starts no screen.
        activity.doDone(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
