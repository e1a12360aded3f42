package com.gallavik.seventeen2.Place;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.Stadium.StadiumActivity;

import org.json.JSONObject;

/**
 * With "barcode": finds the ticket's date, section, row and seat in the saved current.json,
 * stores the seat and the concert date, writes the seat's control data to the light stick and
 * shows the seat. With "hasBarcode": shows the stored seat.
 */
public class PlaceResultActivity extends PlaceConfirmActivity {

    private boolean mWriteOnConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String barcode = getIntent().getStringExtra("barcode");
        if (barcode == null) return;

        StadiumActivity.ConcertAllData concertAllData = findSeat(barcode);
        if (concertAllData == null) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_PLACE_NOT_FOUND), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        mConcertAllData = concertAllData;
        // The stored selection also holds the concert date that getConcertDate reads.
        GeneralHelper.getInstance(this).setConcertAllData(concertAllData);
        showSeat();

        if (mService != null) {
            writeControlData();
        } else {
            mWriteOnConnect = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_place_result;
    }

    /**
     * The barcode is yyyyMMdd, a 2-digit section index, a 2-digit row index, then the seat index.
     * A seat data of "0" takes the zone's default control data, as StadiumActivity does.
     * Returns null when no seat of current.json matches.
     */
    private StadiumActivity.ConcertAllData findSeat(String barcode) {
        try {
            String date = barcode.substring(0, 4) + "-" + barcode.substring(4, 6) + "-" + barcode.substring(6, 8);
            int sectionIndex = Integer.parseInt(barcode.substring(8, 10));
            int rowIndex = Integer.parseInt(barcode.substring(10, 12));
            int seatIndex = Integer.parseInt(barcode.substring(12));

            JSONObject json = DownloadHelper.getInstance(this).loadLocalVersion("current.json");
            if (json == null) return null;

            ConcertJsonParser parser = new ConcertJsonParser();
            Integer dateIndex = parser.getDate(json).date.get(date);
            ConcertJsonParser.SectionZoneData zones = parser.concertSectionZoneParser(json);
            String zoneLabel = zones.zoneKeyMap.get(sectionIndex);
            if (dateIndex == null || zoneLabel == null) return null;
            ConcertJsonParser.ZoneData zone = zones.zoneIndex.get(zoneLabel);

            ConcertJsonParser.SectionRowData rows = parser.concertSectionRowParser(zone.jsonArray);
            String rowLabel = rows.rowKeyMap.get(rowIndex);
            if (rowLabel == null) return null;

            ConcertJsonParser.SectionSeatData seats = parser.concertSectionSeatParser(rows.rowIndex.get(rowLabel).jsonArray);
            String seatLabel = seats.seatKeyMap.get(seatIndex);
            if (seatLabel == null) return null;
            ConcertJsonParser.SeatData seat = seats.seatData.get(seatLabel);

            StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
            data.setName(parser.parse(json).name);
            data.setDate(date);
            data.setDateIndex(dateIndex);
            data.setZone(zoneLabel);
            data.setZoneIndex(zone.index);
            data.setRow(rowLabel);
            data.setRowIndex(rowIndex);
            data.setSeat(seatLabel);
            data.setSeatIndex(seat.index);
            data.setControlData("0".equals(seat.data) ? zone.defaultData : seat.data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onControlDataWritten(boolean written) {
        if (written) {
            ((TextView) findViewById(R.id.place_result_text)).setText(R.string.kSTRING_PLACE_WRITE_SUCCESS);
            setResult(RESULT_OK);
        } else {
            super.onControlDataWritten(false);
        }
    }

    @Override
    protected void onServiceConnected() {
        if (mWriteOnConnect) {
            mWriteOnConnect = false;
            writeControlData();
        }
    }

    /**
     * Closes this screen and the place screens that led to it (PlaceActivity, BarcodeDirectActivity).
     */
    public void doClose(View view) {
        for (Activity activity : actList) {
            activity.finish();
        }
        actList.clear();
        finish();
    }
}
