/*
 * The user can start a scan, open manual entry in BarcodeDirectActivity, or leave. A scan result
 * comes back through onActivityResult and is checked by isValid. Only a valid code opens
 * PlaceResultActivity; a bad one shows an alert and the user stays here. The screen joins actList
 * so that PlaceResultActivity.doClose can finish it.
 */
package com.gallavik.seventeen2.Place;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;

/**
 * QR mode: the ticket code is scanned by a barcode scanner app through its scan intent, checked
 * as BarcodeDirectActivity checks a typed number, and passed to PlaceResultActivity as "barcode".
 */
public class PlaceActivity extends BaseActivity {

    /**
     * The scanner app answers this action and returns its text in the SCAN_RESULT extra.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added so that PlaceResultActivity.doClose finishes this screen along with itself.
        actList.add(this);
        setContentView(R.layout.activity_place);
    }

    public void doScan(View view) {
        try {
            // When no installed app handles the scan action, the launch throws and the catch below
            // shows the no-scanner alert.
            startActivityForResult(new Intent(SCAN_ACTION), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_PLACE_NO_SCANNER), this);
        }
    }

    public void doDirect(View view) {
        startActivity(new Intent(this, BarcodeDirectActivity.class));
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, an answer to another request or an empty result ends here with no
        // alert.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) return;

        String barcode = data.getStringExtra("SCAN_RESULT");
        if (isValid(barcode)) {
            Intent i = new Intent(this, PlaceResultActivity.class);
            i.putExtra("barcode", barcode);
            startActivity(i);
        }
    }

    /**
     * The same checks as BarcodeDirectActivity.isValid, on the scanned text.
     */
    private boolean isValid(String barcode) {
        // Thirteen characters is the shortest code findSeat can split: 8 date digits, 2 section
        // digits, 2 row digits and at least 1 seat digit.
        if (barcode == null || barcode.length() < 13
                || !GeneralHelper.from(this).checkPlaceInfoDate(barcode)) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DIRECT_FAILED), this);
            return false;
        }
        return true;
    }
}
