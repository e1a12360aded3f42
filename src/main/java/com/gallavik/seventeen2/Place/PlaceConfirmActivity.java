package com.gallavik.seventeen2.Place;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Stadium.StadiumActivity;
import com.gallavik.seventeen2.gaiaotau.activities.ModelActivity;

/**
 * Shows the seat chosen in StadiumActivity (client mode) and, on confirm, writes its control data
 * to the light stick in three writes, C5, C7 and C9, then ends with RESULT_OK.
 */
public class PlaceConfirmActivity extends ModelActivity {

    protected StadiumActivity.ConcertAllData mConcertAllData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(getLayoutId());

        // StadiumActivity stores the selection (also sent as the "date", "zone", "row", "seat" and
        // "ext" extras) through putExtraConcertAllData; its labels are read from there.
        mConcertAllData = GeneralHelper.getInstance(this).getConcertAllData();
        showSeat();
    }

    protected int getLayoutId() {
        return R.layout.activity_place_confirm;
    }

    protected void showSeat() {
        ((TextView) findViewById(R.id.place_name_text)).setText(getString(R.string.kSTRING_PLACE_NAME, mConcertAllData.getName()));
        ((TextView) findViewById(R.id.place_date_text)).setText(getString(R.string.kSTRING_PLACE_DATE, mConcertAllData.getDate()));
        ((TextView) findViewById(R.id.place_zone_text)).setText(getString(R.string.kSTRING_PLACE_ZONE, mConcertAllData.getZone()));
        ((TextView) findViewById(R.id.place_row_text)).setText(getString(R.string.kSTRING_PLACE_ROW, mConcertAllData.getRow()));
        ((TextView) findViewById(R.id.place_seat_text)).setText(getString(R.string.kSTRING_PLACE_SEAT, mConcertAllData.getSeat()));
    }

    public void doDone(View view) {
        writeControlData();
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    protected void writeControlData() {
        if (mService == null || mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }
        mService.requestC5(mConcertAllData);
    }

    /**
     * Called once the C9 reply arrives (written is true) or a write reply reports a failure.
     */
    protected void onControlDataWritten(boolean written) {
        if (written) {
            setResult(RESULT_OK);
            finish();
        } else {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_PLACE_WRITE_FAILED), this);
        }
    }

    /**
     * Byte 3 of a C5, C7 or C9 reply is the result, 01 for success.
     */
    private boolean isSuccess(Message msg) {
        byte[] reply = (byte[]) msg.obj;
        return reply != null && reply.length > 3 && reply[3] == 1;
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        switch (msg.what) {
            case 0xFFC5:
            case 0xFFC7:
            case 0xFFC9:
                if (!isSuccess(msg)) {
                    onControlDataWritten(false);
                } else if (msg.what == 0xFFC5) {
                    mService.requestC7(mConcertAllData);
                } else if (msg.what == 0xFFC7) {
                    mService.requestC9(mConcertAllData);
                } else {
                    onControlDataWritten(true);
                }
                break;
        }
    }

    @Override
    protected void onServiceConnected() {

    }

    @Override
    protected void onServiceDisconnected() {

    }
}
