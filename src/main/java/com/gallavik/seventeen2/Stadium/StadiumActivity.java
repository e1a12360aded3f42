/*
 * Runs a seat selection screen: the user picks a concert date, then a zone, row and seat on one
 * wheel picker that slides up from the bottom, and the final choice goes to a follow-up screen.
 * GeneralHelper's seat method type picks the data source. With 0, levels come from a stored
 * "current.json" parsed by ConcertJsonParser (jsonDataLoad, showPickerClientData). With 1, each
 * level is fetched through APIClient (callApiAndDataLoad, showPickerServerData). A level button
 * calls onClickedView, which records mPickerState and fills the wheel; itemSelected then applies
 * the wheel position for that state, clears deeper levels and loads the next one. doDone checks
 * the picks with isValid and passes the nested ConcertAllData holder on through GeneralHelper.
 */
package com.gallavik.seventeen2.Stadium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Common.Animation.ControlView_Animation;
import com.gallavik.seventeen2.Common.CustomViews.Stadium_Picker_Dialog;
import com.gallavik.seventeen2.Helper.APIClient;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Place.ConcertJsonParser;
import com.gallavik.seventeen2.Place.ControlDataTransferActivity;
import com.gallavik.seventeen2.Place.PlaceConfirmActivity;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.gaiaotau.activities.ModelActivity;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mService, mHandler and the service callbacks overridden near the end are not declared here and
 * come from ModelActivity.
 */
public class StadiumActivity extends ModelActivity {
    private static final String TAG = "StadiumActivity";

    /**
     * Result of isValid. doDone gives VALID_DATE and VALID_DATE_LATE their own alerts, and shows
     * one shared alert for VALID_ZONE, VALID_ROW and VALID_SEAT.
     */
    private enum ValidErrorState {
        VALID_SUCCESS,
        VALID_DATE, VALID_DATE_LATE,
        VALID_ZONE, VALID_ROW, VALID_SEAT
    }

    /**
     * Level the wheel currently lists. INFO is handled only by jsonDataLoad, to parse default
     * info, and RESULT only by callApiAndDataLoad, to fetch control data for a chosen seat.
     */
    private enum PickerStateState {
        INFO, DATE, ZONE, ROW, SEAT, RESULT
    }

    // 서버 모드에서 선택된 날짜/구역/열/좌석 인덱스
    private int mSelectedDateIndex = -1;
    /**
     * Like the date index, -1 means nothing chosen yet; each value is sent as a request parameter
     * for the levels below it.
     */
    private int mSelectedSectionIndex = -1;
    private int mSelectedRowIndex = -1;
    private int mSelectedSeatIndex = -1;
    /**
     * Set by dateSetListener as digits: a four-digit year, a two-digit month and a two-digit day.
     */
    private String  mDateString;

    /**
     * Request code for both follow-up activities; onActivityResult closes this screen when either
     * returns RESULT_OK with it.
     */
    private final int RESULT_PLACE = 1;
    private ImageView baseView;
    private AutofitTextView seattitleView;
    private RelativeLayout typePickerView;
    private LinearLayout sectorBaseView;
    /**
     * One wheel serves every level; setData replaces its items on each load, so its current
     * position only has meaning against the list it was last given.
     */
    WheelPicker mTypeWheel;
    /**
     * Gets the concert name parsed in concertInfoDataParse and is the list shown by the stadium
     * picker dialog.
     */
    private ArrayList<String> mStadiumArray = new ArrayList<String>();
    /**
     * Placeholder list shown on the wheel at startup; onCreate adds its single entry.
     */
    private ArrayList<String> mNoDataList = new ArrayList<String>(); //no data.
    /**
     * Client-mode wheel labels. Each list is rebuilt from a parser map's keys, so a wheel position
     * indexes the list that was last passed to setData.
     */
    private ArrayList<String> mDateList = new ArrayList<String>();
    private ArrayList<String> mSectorList = new ArrayList<String>();
    private ArrayList<String> mRowList = new ArrayList<String>();
    private ArrayList<String> mSeatList = new ArrayList<String>();

    /**
     * Server-mode data uses pairs of lists, an object list and a label list. callApiAndDataLoad
     * fills both together, so one wheel position indexes both, as showPickerServerData relies on.
     */
    private ArrayList<ConcertJsonParser.ConcertDate> mDateListServerData = new ArrayList<ConcertJsonParser.ConcertDate>();
    private ArrayList<String> mDateLabelListServerData = new ArrayList<String>();
    private ArrayList<ConcertJsonParser.ZoneData> mSectionListServerData = new ArrayList<ConcertJsonParser.ZoneData>();
    private ArrayList<String> mSectionLabelListServerData = new ArrayList<String>();
    private ArrayList<ConcertJsonParser.RowData> mRowListServerData = new ArrayList<ConcertJsonParser.RowData>();
    private ArrayList<String> mRowLabelListServerData = new ArrayList<String>();
    private ArrayList<ConcertJsonParser.SeatData> mSeatListServerData = new ArrayList<ConcertJsonParser.SeatData>();
    private ArrayList<String> mSeatLabelListServerData = new ArrayList<String>();

    /**
     * The stored "current.json"; null after loading means the file was not found, which leads to
     * httpFailAlert.
     */
    JSONObject mDownloadJson = null;
    ConcertJsonParser 			mConcertJsonParser = new ConcertJsonParser();
    /**
     * Client-mode parse results. The zone, row and seat key maps decide whether a level is picked
     * automatically (a key 0 entry) or must be chosen.
     */
    ConcertJsonParser.ConcertDefaultInfoData mConcertDefaultInfo = null;
    ConcertJsonParser.ConcertDateData  mConcertDateData = null;
    ConcertJsonParser.SectionZoneData  mSectionZoneData = null;
    ConcertJsonParser.SectionRowData mSectionRowData = null;
    ConcertJsonParser.SectionSeatData mSectionSeatData = null;
    /**
     * Collects the chosen labels, indexes and control data; doDone hands it to GeneralHelper for
     * the next screen.
     */
    ConcertAllData mConcertAllData = null;
    /**
     * The entries currently chosen at each level; doDone sends them as the "date", "zone", "row"
     * and "seat" intent extras.
     */
    ConcertJsonParser.ConcertDate mConcertDate;
    ConcertJsonParser.ZoneData mZoneData;
    ConcertJsonParser.RowData mRowData;
    ConcertJsonParser.SeatData mSeatData;
    /**
     * Set by onClickedView and read by the show*Data methods, so a wheel position is read against
     * the list of the level that was last opened.
     */
    private PickerStateState mPickerState = PickerStateState.DATE;

    /**
     * Index last chosen in the stadium picker dialog.
     */
    private int mSeletedStadium = 0;
    ProgressDialog mProgDialog; //API 데이터를 불러올때 대기 상태동안 출력

    // 영문자와 숫자만 허용하는 입력 필터
    private InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole inserted chunk is accepted only if every character is an ASCII letter or
            // digit. Returning null keeps the input as typed, and returning "" drops it, so "A1"
            // passes and "A-" is rejected entirely. A deletion arrives as an empty source, which
            // fails the pattern, and returning "" for it still leaves the deletion in effect.
            if (!Pattern.compile("^[a-zA-Z0-9]+$").matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    /**
     * Called by a DatePickerDialog; writes a localized long-form date on the date button and a
     * compact digit form into mDateString.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Button dateinputView = (Button)findViewById(R.id.stadium_dateinputview);
            Calendar calendar = Calendar.getInstance();
            // Only year, month and day are replaced; the time of day stays the current one, and
            // the long date format does not show it.
            calendar.set(year, monthOfYear, dayOfMonth);
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            dateFormat.setTimeZone(calendar.getTimeZone());
            dateFormat.setCalendar(calendar);
            dateinputView.setText(dateFormat.format(calendar.getTime()));
            // DatePicker months are zero-based, hence the +1; monthOfYear 0 with day 5 ends the
            // string in "0105".
            mDateString = String.format("%04d%02d%02d", year, monthOfYear + 1, dayOfMonth);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the exit animation played in finish.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_stadium);

        // One non-cancelable spinner shared by every server request; only the response handlers in
        // callApiAndDataLoad dismiss it.
        mProgDialog = new ProgressDialog(StadiumActivity.this);
        mProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgDialog.setTitle("");
        mProgDialog.setMessage("Loading...");
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(false);

        seattitleView = (AutofitTextView)findViewById(R.id.stadium_seattitleview_picker);
        baseView = (ImageView)findViewById(R.id.stadium_baseview);
        typePickerView = (RelativeLayout)findViewById(R.id.stadium_typepicker_layout);
        sectorBaseView = (LinearLayout) findViewById((R.id.stadium_sector_layout));
        getIntent();
        // stadium data 관리 객체 생성.
        mConcertAllData = new ConcertAllData();
        // Must run before concertInfoDataParse, because it assigns mTypeWheel, which jsonDataLoad
        // checks for null and fills.
        refreshUI();

        //json parser
        concertInfoDataParse();
        // The picker stays hidden until onClickedView. Views have no size yet during onCreate, so
        // getHeight() returns 0 here, and onClickedView sets the Y position again once the window
        // has focus.
        typePickerView.setVisibility(View.GONE);
        typePickerView.setY(baseView.getHeight());

        // Set after concertInfoDataParse, so the wheel shows "no data" even when client mode has
        // already loaded levels; onWindowFocusChanged then opens the date level, which replaces
        // it.
        mNoDataList.add("no data");
        mTypeWheel.setData(mNoDataList);
        mTypeWheel.setSelectedItemPosition(0);
    }

    /**
     * Applies the asset fonts, resets the date button to its prompt and sets up the wheel; called
     * once from onCreate.
     */
    public void refreshUI() {

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");


        TextView navititleView = (TextView)findViewById(R.id.stadium_navititleview);
        AutofitTextView titleView = (AutofitTextView)findViewById(R.id.stadium_titleview);
        Button dateinputView = (Button)findViewById(R.id.stadium_dateinputview);


        navititleView.setTypeface(boldFont);
        titleView.setTypeface(lightFont);
        dateinputView.setTypeface(regularFont);

        // isValid compares the date button against this same prompt string to decide that no date
        // was chosen.
        dateinputView.setText(getString(R.string.kSTRING_STADIUM_SELECT_DATE));
        mTypeWheel = (WheelPicker) findViewById(R.id.stadium_type_wheel);
        mTypeWheel.setTypeface(regularFont);
        mTypeWheel.setItemTextSize(60);
        mTypeWheel.setSelectedItemTextColor(Color.parseColor("#000000"));
        // Shows the zone row and hides the row and seat rows until they are reached.
        drawSectorBaseView(true);
        sectorBaseView.setAlpha(1f);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes repeat, for example when dialogs open and close, so the flag opens the
        // date picker only at the first focus, when views have sizes for the slide-in.
        if(!isFirstLaunched) {
            isFirstLaunched = true;
            onClickedView(PickerStateState.DATE);
        }
    }

    boolean isFirstLaunched;
    /**
     * Loads the stored concert json, shows the concert name and records the concert id; in client
     * mode it also preloads the info, date and zone levels.
     */
    private void concertInfoDataParse() {
        long loadResult = -1;
        // do/while(false) lets the missing-file case break out with loadResult still at -1.
        do {

            Log.d(TAG, "loadLocalVersion() 11");
            mDownloadJson = DownloadHelper.getInstance(this).loadLocalVersion("current.json");
            Log.d(TAG, "loadLocalVersion() 22");
            if (mDownloadJson == null) {
                break;
            }

            try {

                ConcertJsonParser.ConcertInfoData infoData = mConcertJsonParser.parse(mDownloadJson);
                Log.d("MainActivity", "id = " + infoData.id);
                Log.d("MainActivity", "name = " + infoData.name);
                Log.d("MainActivity", "deployed = " + infoData.deployed);
                // The concert id is kept in the shared GeneralHelper so it can be read outside
                // this screen.
                GeneralHelper.getInstance(this).setConcertID(infoData.id);
                mConcertAllData.setName(infoData.name);
                mStadiumArray.add(infoData.name);
                ((TextView)findViewById(R.id.stadium_nameview)).setText(mConcertAllData.getName());

                // The order matters: ZONE can chain to ROW and SEAT, which need the zone data
                // found by this pass.
                if (GeneralHelper.getInstance(this).getSeatMethodType() == 0) {
                    jsonDataLoad(PickerStateState.INFO);
                    jsonDataLoad(PickerStateState.DATE);
                    jsonDataLoad(PickerStateState.ZONE);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // A JSONException still reaches this line, so only a missing file gives the failure
            // alert.
            loadResult = 0;
        }
        while(false);

        if(loadResult == -1) {
            // Shows an alert that cannot be cancelled; its OK button closes the screen.
            httpFailAlert();
        }
    }

    /**
     * The alert closes the screen with finish, so the exit animation also plays.
     */
    private void httpFailAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_DOWN_CONCERT_SEATS_FAIL))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Fades out the sector view, parks the picker below the base view and opens the stadium list
     * dialog.
     */
    private void getRelativeLayoutInfo() {

        sectorBaseView.setAlpha(0f);
        typePickerView.setVisibility(View.VISIBLE);
        typePickerView.setY(baseView.getHeight());
        showStadiumPickerDialog();
    }

    //Stadium Picker Dialog 생성
    private void showStadiumPickerDialog() {

        // The dialog lists mStadiumArray; the tapped index is only stored and logged.
        Stadium_Picker_Dialog infoDialog = new Stadium_Picker_Dialog(StadiumActivity.this,
        		getString(R.string.kSTRING_STADIUM_TITLE),
                mStadiumArray,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        mSeletedStadium = index;
                        Log.d(TAG, "mSeletedStadium = " + mSeletedStadium);
                    }
                }
        );

        infoDialog.show();
    }


    /**
     * Layout click handler; back leads to the overridden finish.
     */
    public void doBack(View view) {
        back();
    }

    public void back() {
        finish();
    }

    @Override
    public void finish() {
        // Every exit path goes through here, including back, onActivityResult and the alert
        // buttons, so each one plays the end transition.
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Layout click handlers for the date and zone buttons reopen the picker at that level.
     */
    public void doDate(View view) {
        onClickedView(PickerStateState.DATE);
    }

    public void doZoneBtn(View view) {
        onClickedView(PickerStateState.ZONE);
    }

    /**
     * The row level opens only when a zone was chosen.
     */
    public void doRowBtn(View view) {

        Button zoneBtn = (Button)  findViewById(R.id.stadium_zonebtnview);
        // A zone counts as chosen when its button shows something other than the empty
        // placeholder, or when the zone map has a key 0 entry, which jsonDataLoad treats as a zone
        // picked automatically.
        if ((zoneBtn != null && !TextUtils.equals(zoneBtn.getText(), getString(R.string.kSTRING_EMPTY)))
                || mSectionZoneData.zoneKeyMap.get(0) != null) {
            onClickedView(PickerStateState.ROW);
        } else {
            // The listener does nothing, so the alert only dismisses itself and the picker stays
            // closed.
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                    getString(R.string.kSTRING_SELECT_ORDER_FAILED),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

    }

    /**
     * Same gate as doRowBtn, one level down: the row button must hold a label, or the row map must
     * have a key 0 entry for a row picked automatically.
     */
    public void doSeatBtn(View view) {

        Button rowBtn = (Button)  findViewById(R.id.stadium_rowbtnview);
        if ((rowBtn != null && !TextUtils.equals(rowBtn.getText(), getString(R.string.kSTRING_EMPTY)))
                || mSectionRowData.rowKeyMap.get(0) != null) {
            onClickedView(PickerStateState.SEAT);
        } else {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                    getString(R.string.kSTRING_SELECT_ORDER_FAILED),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

    }


    /**
     * Applies the client-mode pick: the wheel position indexes the label list of mPickerState, the
     * label is looked up in the matching parser map, and the result is stored in mConcertAllData
     * and the m*Data fields.
     */
    public void showPickerClientData() {

        WheelPicker wheerpickerView = (WheelPicker) findViewById(R.id.stadium_type_wheel);

        Button dateBtn = (Button)findViewById(R.id.stadium_dateinputview);
        Button zoneBtn = (Button)findViewById(R.id.stadium_zonebtnview);
        Button rowBtn = (Button)findViewById(R.id.stadium_rowbtnview);
        Button seatBtn = (Button)findViewById(R.id.stadium_seatbtnview);

        if(PickerStateState.DATE == mPickerState) {

            // The position indexes mDateList, the key list last given to the wheel when the date
            // level was opened.
            dateBtn.setText(mDateList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setDate(mDateList.get(wheerpickerView.getCurrentItemPosition()));
            // The date map turns the chosen label back into its numeric date index.
            mConcertAllData.setDateIndex(mConcertDateData.date.get(mDateList.get(wheerpickerView.getCurrentItemPosition())));
            GeneralHelper ginst = GeneralHelper.getInstance(this);
            // A true result from ticketValidData is treated as the date being too late; the alert
            // warns, but the date stays selected, and doDone refuses it later through isValid.
            if (dateBtn != null && dateBtn.getText() != null
                    && !TextUtils.isEmpty(dateBtn.getText().toString())
                    && ginst.ticketValidData(dateBtn.getText().toString())) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                        getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


            }

        }
        else if (PickerStateState.ZONE == mPickerState) {

            zoneBtn.setText(mSectorList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setZone(mSectorList.get(wheerpickerView.getCurrentItemPosition()));
            // The zone label picks its ZoneData. Its index goes into mConcertAllData, and its json
            // array is what the row parser reads next.
            mZoneData = mSectionZoneData.zoneIndex.get(mSectorList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setZoneIndex(mZoneData.index);
            Log.d(TAG, "mZoneData.index = " + mZoneData.index);
            // Row, seat and control data belong to the old zone, so they are reset before the rows
            // of the new zone load.
            rowBtn.setText(getString(R.string.kSTRING_EMPTY));
            seatBtn.setText(getString(R.string.kSTRING_EMPTY));
            mConcertAllData.setRow("");
            mConcertAllData.setRowIndex(0);
            mConcertAllData.setSeat("");
            mConcertAllData.setSeatIndex(0);
            mConcertAllData.setControlData("");

            ((LinearLayout) findViewById(R.id.stadium_zone_linear)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.stadium_row_linear)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.stadium_seat_linear)).setVisibility(View.INVISIBLE);


            // May chain straight on to seats when the new zone's row is automatic.
            jsonDataLoad(PickerStateState.ROW);
        }
        else if (PickerStateState.ROW == mPickerState) {

            rowBtn.setText(mRowList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setRow(mRowList.get(wheerpickerView.getCurrentItemPosition()));
            // Same lookup pattern as the zone: the label picks the RowData, whose json array feeds
            // the seat parser.
            mRowData = mSectionRowData.rowIndex.get(mRowList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setRowIndex(mRowData.index);
            Log.d(TAG, "mRowData.index = " + mRowData.index);
            seatBtn.setText(getString(R.string.kSTRING_EMPTY));
            mConcertAllData.setSeat("");
            mConcertAllData.setSeatIndex(0);
            mConcertAllData.setControlData("");
            ((LinearLayout) findViewById(R.id.stadium_seat_linear)).setVisibility(View.VISIBLE);


            jsonDataLoad(PickerStateState.SEAT);

        }
        else if (PickerStateState.SEAT == mPickerState) {
            seatBtn.setText(mSeatList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setSeat(mSeatList.get(wheerpickerView.getCurrentItemPosition()));
            mSeatData = mSectionSeatData.seatData.get(mSeatList.get(wheerpickerView.getCurrentItemPosition()));
            mConcertAllData.setSeatIndex(mSeatData.index);
            // A seat whose data is the text "0" takes the zone's default data instead of its own.
            if (TextUtils.equals(mSeatData.data, "0")) {
                mConcertAllData.setControlData(mZoneData.defaultData);
            }
            else {
                mConcertAllData.setControlData(mSeatData.data);
            }
            Log.d(TAG, "mSeatData.index = " + mSeatData.index);
            Log.d(TAG, "mConcertAllData.getControlData = " + mConcertAllData.getControlData());
            Log.d(TAG, "mConcertAllData.toString = " + mConcertAllData.toString());
        }
    }

    /**
     * Server-mode version of showPickerClientData: the wheel position indexes the paired object
     * and label lists filled by callApiAndDataLoad. Each guard returns without changes when a list
     * is empty, after a failed or empty response, or the position is negative.
     */
    public void showPickerServerData() {

        WheelPicker wheerpickerView = (WheelPicker) findViewById(R.id.stadium_type_wheel);

        Button dateBtn = (Button)findViewById(R.id.stadium_dateinputview);
        Button zoneBtn = (Button)findViewById(R.id.stadium_zonebtnview);
        Button rowBtn = (Button)findViewById(R.id.stadium_rowbtnview);
        Button seatBtn = (Button)findViewById(R.id.stadium_seatbtnview);

        if(PickerStateState.DATE == mPickerState) {

            int selectedItemPosition = wheerpickerView.getCurrentItemPosition();
            if (mDateListServerData.size() == 0 || selectedItemPosition < 0) return;

            ConcertJsonParser.ConcertDate dateData = mDateListServerData.get(selectedItemPosition);
            String dateLabel = mDateLabelListServerData.get(selectedItemPosition);
            dateBtn.setText(dateLabel);
            mConcertAllData.setDate(dateLabel);
            mConcertAllData.setDateIndex(dateData.index);

            // The chosen date index is sent as a parameter in the section, row, seat and control
            // data requests.
            mSelectedDateIndex = dateData.index;
            mConcertDate = dateData;

            GeneralHelper ginst = GeneralHelper.getInstance(this);
            if (dateBtn != null && dateBtn.getText() != null
                    && !TextUtils.isEmpty(dateBtn.getText().toString())
                    && ginst.ticketValidData(dateBtn.getText().toString())) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                        getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


            }

        }
        else if (PickerStateState.ZONE == mPickerState) {

            int dataPosition = wheerpickerView.getCurrentItemPosition();
            if (mSectionListServerData.size() == 0 || dataPosition < 0) return;
            ConcertJsonParser.ZoneData data = mSectionListServerData.get(dataPosition);
            String dataLabel = mSectionLabelListServerData.get(dataPosition);
            zoneBtn.setText(dataLabel);

            mSelectedSectionIndex = data.index;
            mZoneData = data;
            // A new zone drops the row and seat chosen in the previous one.
            mRowData = null;
            mSeatData = null;
            mSelectedRowIndex = -1;
            mSelectedSeatIndex = -1;

            mConcertAllData.setZone(dataLabel);

            rowBtn.setText(getString(R.string.kSTRING_EMPTY));
            seatBtn.setText(getString(R.string.kSTRING_EMPTY));

            ((LinearLayout) findViewById(R.id.stadium_zone_linear)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.stadium_row_linear)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.stadium_seat_linear)).setVisibility(View.INVISIBLE);

            // Fetches rows for the stored date and section indexes; the wheel is refilled when the
            // response arrives.
            callApiAndDataLoad(PickerStateState.ROW);
        }
        else if (PickerStateState.ROW == mPickerState) {

            int dataPosition = wheerpickerView.getCurrentItemPosition();
            if (mRowListServerData.size() == 0 || dataPosition < 0) return;
            ConcertJsonParser.RowData data = mRowListServerData.get(dataPosition);
            String dataLabel = mRowLabelListServerData.get(dataPosition);

            // Row and seat choices are cleared as each upper level changes, so a stale seat cannot
            // pass the mSeatData check in isValid.
            mSelectedRowIndex = data.index;
            mRowData = data;
            mSeatData = null;
            mSelectedSeatIndex = -1;

            rowBtn.setText(dataLabel);
            seatBtn.setText(getString(R.string.kSTRING_EMPTY));

            ((LinearLayout) findViewById(R.id.stadium_seat_linear)).setVisibility(View.VISIBLE);

            callApiAndDataLoad(PickerStateState.SEAT);
        }
        else if (PickerStateState.SEAT == mPickerState) {

            int dataPosition = wheerpickerView.getCurrentItemPosition();
            if (mSeatListServerData.size() == 0 || dataPosition < 0) return;
            ConcertJsonParser.SeatData seatData = mSeatListServerData.get(dataPosition);
            String seatLabel = mSeatLabelListServerData.get(dataPosition);

            // Only the selection fields are set here; doDone copies the labels and indexes into
            // mConcertAllData.
            mSeatData = seatData;
            mSelectedSeatIndex = seatData.index;
            seatBtn.setText(seatLabel);

            // Requests the control data for all four chosen indexes; the response fills
            // mSeatData.extMap.
            callApiAndDataLoad(PickerStateState.RESULT);

        }
    }

    /**
     * Layout click handler for the picker's confirm action. The picker closes first, and a seat
     * method type other than 0 or 1 only closes it.
     */
    public void itemSelected(View view) {

            hideTypePickerView();

            int seatMethodType = GeneralHelper.getInstance(this).getSeatMethodType();
            if (seatMethodType == 0) {
                // Seat Method Type = Client

                showPickerClientData();
            }
            else if (seatMethodType == 1) {
                // Seat Method Type = Server

                showPickerServerData();
            }
    }
    /**
     * Both branches set the same visibilities: the sector layout, image and zone row are shown and
     * the row and seat rows hidden, whatever bUpdated is.
     */
    private void drawSectorBaseView(boolean bUpdated) {

        LinearLayout linear_strdium_sector_layout = (LinearLayout) findViewById(R.id.linear_stadium_sector_layout);
        ImageView imageView11 = (ImageView) findViewById(R.id.imageView11);
        LinearLayout linear_stadium_zone_layout= (LinearLayout) findViewById(R.id.stadium_zone_linear);
        LinearLayout linear_stadium_row_layout = (LinearLayout) findViewById(R.id.stadium_row_linear);
        LinearLayout linear_stadium_seat_layout = (LinearLayout) findViewById(R.id.stadium_seat_linear);

        if (bUpdated) {

            linear_strdium_sector_layout.setVisibility(View.VISIBLE);
            imageView11.setVisibility(View.VISIBLE);
            linear_stadium_zone_layout.setVisibility(View.VISIBLE);
            linear_stadium_row_layout.setVisibility(View.INVISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);
        } else {

            linear_strdium_sector_layout.setVisibility(View.VISIBLE);
            imageView11.setVisibility(View.VISIBLE);
            linear_stadium_zone_layout.setVisibility(View.VISIBLE);
            linear_stadium_row_layout.setVisibility(View.INVISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Starts the next screen only when isValid returns VALID_SUCCESS; every other result shows an
     * alert and returns.
     */
    public void doDone(View view) {

        WheelPicker wheelPickerView = (WheelPicker) findViewById(R.id.stadium_type_wheel);
        Button zoneBtn = (Button) findViewById(R.id.stadium_zonebtnview);
        Button rowBtn = (Button) findViewById(R.id.stadium_rowbtnview);
        Button seatBtn = (Button) findViewById(R.id.stadium_seatbtnview);
        ValidErrorState validError = isValid();
        if (validError == ValidErrorState.VALID_DATE) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                    getString(R.string.kSTRING_TICKET_DATE_FAILED),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return;

        } else if (validError == ValidErrorState.VALID_DATE_LATE) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                    getString(R.string.kSTRING_TICKET_DATE_LATE_FAILED),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return;

        } else if (validError == ValidErrorState.VALID_ZONE
                || validError == ValidErrorState.VALID_ROW
                || validError == ValidErrorState.VALID_SEAT) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                    getString(R.string.kSTRING_DIRECT_FAILED),
                    this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return;
        }

        int seatMethodType = GeneralHelper.getInstance(this).getSeatMethodType();
        if (seatMethodType == 0) {
            // Seat Method Type = Client
            Intent i = new Intent(StadiumActivity.this, PlaceConfirmActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Client mode sends the m*Data objects as extras. mConcertAllData already holds the
            // labels and indexes set step by step in showPickerClientData.
            i.putExtra("date", mConcertDate);
            i.putExtra("zone", mZoneData);
            i.putExtra("row", mRowData);
            i.putExtra("seat", mSeatData);

            // A seat-less section leaves mSeatData null, so no "ext" extra is sent.
            if (mSeatData != null) {
                i.putExtra("ext", mSeatData.extMap);
            }

            // The collected data goes through the GeneralHelper instance, not the intent.
            GeneralHelper.getInstance(StadiumActivity.this).putExtraConcertAllData(mConcertAllData);
            startActivityForResult(i, RESULT_PLACE);

        }
        else if (seatMethodType == 1) {
            // Seat Method Type = Server
            Intent i = new Intent(StadiumActivity.this, ControlDataTransferActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            i.putExtra("date", mConcertDate);
            i.putExtra("zone", mZoneData);
            i.putExtra("row", mRowData);
            i.putExtra("seat", mSeatData);

            // extMap was filled by the RESULT request started when the seat was chosen.
            if (mSeatData != null && mSeatData.extMap != null) {
                i.putExtra("ext", mSeatData.extMap);
            }

            // In server mode mConcertAllData is filled here from the chosen objects. isValid has
            // confirmed mSeatData is set, and the date, zone and row objects were set by the picks
            // that led to its seat list.
            mConcertAllData.setDate(mConcertDate.label);
            mConcertAllData.setDateIndex(mConcertDate.index);
            mConcertAllData.setZone(mZoneData.label);
            mConcertAllData.setZoneIndex(mZoneData.index);
            mConcertAllData.setRow(mRowData.label);
            mConcertAllData.setRowIndex(mRowData.index);
            mConcertAllData.setSeat(mSeatData.label);
            mConcertAllData.setSeatIndex(mSeatData.index);
            // The raw server string is stored; getControlData reorders it when it has exactly 40
            // values.
            mConcertAllData.setControlData(mSeatData.data);

            GeneralHelper.getInstance(StadiumActivity.this).putExtraConcertAllData(mConcertAllData);
            startActivityForResult(i, RESULT_PLACE);

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes a successful result up and closes this screen too; other results leave it open
        // for another choice.
        if (requestCode == RESULT_PLACE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
    }

    /**
     * Turns the first character into its position after '@': 'A' (65) gives 1, 'C' gives 3;
     * characters below 'A' give 0 or less, and an empty string throws.
     */
    private int getChangedSectorString(String sector) {

        return sector.charAt(0) - 64;
    }

    /**
     * Opens the picker at a level: shows it, resets the wheel, records the level, loads its data
     * and slides the picker up.
     */
    public void onClickedView(PickerStateState pickerState) {
        Log.d("onClickedView", "onClickedView");
        typePickerView.setVisibility(View.VISIBLE);
        typePickerView.setY(baseView.getHeight());
        // The reset comes before the new data, so the old position cannot point past the end of a
        // shorter list.
        mTypeWheel.setSelectedItemPosition(0);
        mPickerState = pickerState;


        int seatMethodType = GeneralHelper.getInstance(this).getSeatMethodType();
        if (seatMethodType == 1) {
            // Seat Method Type = Server
            callApiAndDataLoad(pickerState);
        }
        else if (seatMethodType == 0) {
            // Seat Method Type = Client
            jsonDataLoad(pickerState);
        }


        // The target Y puts the picker's bottom edge on the base view's bottom edge; the slide
        // lasts 250 ms.
        ControlView_Animation animSlidePicker = new ControlView_Animation(typePickerView, typePickerView.getY(), baseView.getHeight() - typePickerView.getHeight());
        animSlidePicker.setDuration(250);
        typePickerView.startAnimation(animSlidePicker);
    }
    /**
     * Slides the picker from its current Y down to the base view's height, which hides it below
     * the visible area.
     */
    public void hideTypePickerView() {
        Log.d("hideTypePickerView", "hideTypePickerView");
        ControlView_Animation animSliderPicker = new ControlView_Animation(typePickerView, typePickerView.getY(), baseView.getHeight());
        animSliderPicker.setDuration(250);
        typePickerView.startAnimation(animSliderPicker);
        // Sets the final position right away, so the view is parked below the base view whatever
        // the animation does.
        typePickerView.setY(baseView.getHeight());
    }

    /**
     * Server-mode loader for one level. It clears the paired lists, shows the spinner and sends an
     * APIClient request carrying the indexes chosen so far: sections get the date; rows get date
     * and section; seats get date, section and row; control data gets all four. The handler
     * refills the lists and the wheel.
     */
    private void callApiAndDataLoad(PickerStateState pickState) {

        LinearLayout linear_stadium_zone_layout= (LinearLayout) findViewById(R.id.stadium_zone_linear);
        LinearLayout linear_stadium_row_layout = (LinearLayout) findViewById(R.id.stadium_row_linear);
        LinearLayout linear_stadium_seat_layout = (LinearLayout) findViewById(R.id.stadium_seat_linear);

        if(PickerStateState.DATE == pickState) {

            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_DATE));

            // Clearing first means a failed or empty response leaves the lists empty, so the size
            // check in showPickerServerData ignores a pick.
            mDateListServerData.clear();
            mDateLabelListServerData.clear();

            mProgDialog.show();

            APIClient.getConcertDateList(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        // Dismissed before parsing, so the spinner closes even when the body
                        // cannot be read.
                        mProgDialog.dismiss();

                        JSONArray jsonArray = response.getJSONArray("dates");
                        // Returns without setData, so the wheel keeps its previous items while the
                        // data lists stay empty.
                        if (jsonArray.length() == 0) return;

                        ArrayList<ConcertJsonParser.ConcertDate> dataList = new ArrayList<ConcertJsonParser.ConcertDate>();
                        for (int i = 0;i < jsonArray.length();i++) {

                            JSONObject dObject = jsonArray.getJSONObject(i);
                            int index = dObject.getInt("index");
                            String label = dObject.getString("label");

                            ConcertJsonParser.ConcertDate concertDate = new ConcertJsonParser.ConcertDate();
                            concertDate.index = index;
                            concertDate.label = label;
                            mDateListServerData.add(concertDate);
                            mDateLabelListServerData.add(label);
                        }

                        mTypeWheel.setData(mDateLabelListServerData);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    // A failed request only closes the spinner; the level's lists were already
                    // cleared.
                    mProgDialog.dismiss();
                }

            });
        }
        else if (PickerStateState.ZONE == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_ZONE));
            linear_stadium_zone_layout.setVisibility(View.VISIBLE);
            linear_stadium_row_layout.setVisibility(View.INVISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);

            mSectionListServerData.clear();
            mSectionLabelListServerData.clear();

            mProgDialog.show();

            // Same flow as the date request, with the "sections" array and the chosen date index.
            APIClient.getSectionList(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        mProgDialog.dismiss();

                        JSONArray jsonArray = response.getJSONArray("sections");
                        if (jsonArray.length() == 0) return;

                        ArrayList<ConcertJsonParser.ZoneData> dataList = new ArrayList<ConcertJsonParser.ZoneData>();

                        for (int i = 0;i < jsonArray.length();i++) {

                            JSONObject dObject = jsonArray.getJSONObject(i);
                            int index = dObject.getInt("index");
                            String label = dObject.getString("label");

                            ConcertJsonParser.ZoneData data = new ConcertJsonParser.ZoneData();
                            data.index = index;
                            data.label = label;
                            mSectionListServerData.add(data);
                            mSectionLabelListServerData.add(label);
                        }

                        mTypeWheel.setData(mSectionLabelListServerData);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mProgDialog.dismiss();
                }

            }, mSelectedDateIndex);
        }
        else if (PickerStateState.ROW == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_ROW));

            linear_stadium_row_layout.setVisibility(View.VISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);

            mRowListServerData.clear();
            mRowLabelListServerData.clear();

            mProgDialog.show();

            // Same flow with the "rows" array, the date and section indexes; an empty or failed
            // response also resets the wheel position to 0.
            APIClient.getRowList(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        mProgDialog.dismiss();
                        JSONArray jsonArray = response.getJSONArray("rows");
                        if (jsonArray.length() == 0) {

                            mTypeWheel.setSelectedItemPosition(0);
                            return;
                        }

                        ArrayList<ConcertJsonParser.RowData> dataList = new ArrayList<ConcertJsonParser.RowData>();

                        for (int i = 0;i < jsonArray.length();i++) {

                            JSONObject dObject = jsonArray.getJSONObject(i);
                            int index = dObject.getInt("index");
                            String label = dObject.getString("label");

                            ConcertJsonParser.RowData rowData = new ConcertJsonParser.RowData();
                            rowData.index = index;
                            rowData.label = label;

                            mRowListServerData.add(rowData);
                            mRowLabelListServerData.add(label);
                        }

                        mTypeWheel.setData(mRowLabelListServerData);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mProgDialog.dismiss();
                    mTypeWheel.setSelectedItemPosition(0);
                }

            }, mSelectedDateIndex, mSelectedSectionIndex);
        }
        else if (PickerStateState.SEAT == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_SEAT));

            linear_stadium_seat_layout.setVisibility(View.VISIBLE);

            mSeatListServerData.clear();
            mSeatLabelListServerData.clear();

            mProgDialog.show();
            // Same flow with the "seats" array; each entry also carries a "data" string stored as
            // the seat's control data.
            APIClient.getSeatList(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        mProgDialog.dismiss();

                        JSONArray jsonArray = response.getJSONArray("seats");
                        if (jsonArray.length() == 0) return;

                        for (int i = 0;i < jsonArray.length();i++) {

                            JSONObject dObject = jsonArray.getJSONObject(i);
                            int index = dObject.getInt("index");
                            String label = dObject.getString("label");
                            String seatdata = dObject.getString("data");

                            ConcertJsonParser.SeatData seatData = new ConcertJsonParser.SeatData();
                            seatData.index = index;
                            seatData.label = label;
                            seatData.data = seatdata;

                            mSeatListServerData.add(seatData);
                            mSeatLabelListServerData.add(label);
                        }

                        mTypeWheel.setData(mSeatLabelListServerData);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mProgDialog.dismiss();
                }

            }, mSelectedDateIndex, mSelectedSectionIndex, mSelectedRowIndex);
        }
        else if (PickerStateState.RESULT == pickState) {

            // Cleared before the request, so ext entries from an earlier pick of this seat do not
            // remain; the map is keyed by index, so repeated indexes within one response overwrite
            // each other.
            mSeatData.extMap.clear();

            mProgDialog.show();
            APIClient.getControlData(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        mProgDialog.dismiss();

                        JSONArray dataJsonArray = response.getJSONArray("control_data_list");
                        if (dataJsonArray.length() == 0) return;

                        for (int i = 0;i < dataJsonArray.length();i++) {

                            JSONObject dObject = dataJsonArray.getJSONObject(i);
                            String controlData = dObject.getString("controlData");
                            String extData = dObject.getString("extData");


                            // "extData" holds a JSON array as text, so it is parsed a second time;
                            // an empty string adds nothing.
                            if (extData.length() > 0) {

                                JSONObject eObject;
                                JSONArray eJsonArray = new JSONArray(extData);
                                for (int j = 0;j < eJsonArray.length();j++) {
                                    eObject = eJsonArray.getJSONObject(j);
                                    int index = eObject.getInt("index");
                                    String data = eObject.getString("data");

                                    // Server ext entries have a blank default and take their
                                    // control data from the response.
                                    ConcertJsonParser.ExtData ext = new ConcertJsonParser.ExtData();
                                    ext.index = index;
                                    ext.default_data = "";
                                    ext.control_data = data;
                                    mSeatData.extMap.put(index, ext);

                                }
                            }
                        }

                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    mProgDialog.dismiss();
                }

            }, mSelectedDateIndex, mSelectedSectionIndex, mSelectedRowIndex, mSelectedSeatIndex);
        }
    }

    /**
     * Client-mode loader. It parses the level from the stored json each time it is called; ZONE
     * and ROW can call it again for the next level when that level needs no choice.
     */
    private void jsonDataLoad(PickerStateState pickState) {
        LinearLayout linear_stadium_zone_layout= (LinearLayout) findViewById(R.id.stadium_zone_linear);
        LinearLayout linear_stadium_row_layout = (LinearLayout) findViewById(R.id.stadium_row_linear);
        LinearLayout linear_stadium_seat_layout = (LinearLayout) findViewById(R.id.stadium_seat_linear);

        if(PickerStateState.INFO == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_DATE));
            if (mDownloadJson != null && mDateList != null && mTypeWheel != null) {
                try {
                    // Keeps the concert's default info; no wheel data changes for this level.
                    mConcertDefaultInfo = mConcertJsonParser.concertDefaultInfoParser(mDownloadJson);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } else if(PickerStateState.DATE == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_DATE));
            if (mDownloadJson != null && mDateList != null && mTypeWheel != null) {

                try {
                    mConcertDateData = mConcertJsonParser.getDate(mDownloadJson);
                    mDateList.clear();
                    // Date labels are the map's keys in its key-set order, which decides the order
                    // on the wheel.
                    Set keySet = mConcertDateData.date.keySet();
                    for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                        String key = (String)iterator.next();
                        mDateList.add(key);
                    }
                    mTypeWheel.setData(mDateList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (PickerStateState.ZONE == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_ZONE));

            linear_stadium_zone_layout.setVisibility(View.VISIBLE);
            linear_stadium_row_layout.setVisibility(View.INVISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);

            if (mSectorList != null && mTypeWheel != null) {

                try {
                    mSectionZoneData = mConcertJsonParser.concertSectionZoneParser(mDownloadJson);
                    // A key 0 entry marks a zone that needs no choice. The zone row is hidden,
                    // that zone is picked automatically, the lower levels are cleared and rows
                    // load at once.
                    if (mSectionZoneData.zoneKeyMap.get(0) != null) {

                        linear_stadium_zone_layout.setVisibility(View.INVISIBLE);
                        mConcertAllData.setZone("");
                        mZoneData = mSectionZoneData.zoneIndex.get(mSectionZoneData.zoneKeyMap.get(0));
                        mConcertAllData.setZoneIndex(mZoneData.index);
                        Log.d(TAG, "mZoneData.index = " + mZoneData.index);
                        mConcertAllData.setRow("");
                        mConcertAllData.setRowIndex(0);
                        mConcertAllData.setSeat("");
                        mConcertAllData.setSeatIndex(0);
                        mConcertAllData.setControlData("");

                        jsonDataLoad(PickerStateState.ROW);

                    }

                    // This runs after the chained ROW load, so in the automatic case the wheel
                    // ends up holding the zone labels.
                    mSectorList.clear();
                    Set keySet = mSectionZoneData.zoneIndex.keySet();
                    for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                        String key = (String)iterator.next();
                        mSectorList.add(key);
                    }
                    mTypeWheel.setData(mSectorList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (PickerStateState.ROW == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_ROW));

            linear_stadium_row_layout.setVisibility(View.VISIBLE);
            linear_stadium_seat_layout.setVisibility(View.INVISIBLE);

            // Rows are parsed from the chosen zone's json array, so nothing loads until mZoneData
            // is set.
            if (mRowList != null && mZoneData != null && mTypeWheel != null) {
                try {
                    mSectionRowData = mConcertJsonParser.concertSectionRowParser(mZoneData.jsonArray);
                    // A key 0 entry marks an automatic row, handled like the automatic zone above,
                    // and it leads straight to the seat level.
                    if (mSectionRowData.rowKeyMap.get(0) != null) {

                        linear_stadium_row_layout.setVisibility(View.INVISIBLE);
                        mConcertAllData.setRow("");
                        mRowData = mSectionRowData.rowIndex.get(mSectionRowData.rowKeyMap.get(0));
                        mConcertAllData.setRowIndex(mRowData.index);
                        Log.d(TAG, "mRowData.index = " + mRowData.index);
                        mConcertAllData.setSeat("");
                        mConcertAllData.setSeatIndex(0);
                        mConcertAllData.setControlData("");

                        jsonDataLoad(PickerStateState.SEAT);

                    }

                    mRowList.clear();
                    Set keySet = mSectionRowData.rowIndex.keySet();
                    for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                        String key = (String)iterator.next();
                        mRowList.add(key);
                    }
                    mTypeWheel.setData(mRowList);

                    // A negative position is moved back to the first item.
                    if (mTypeWheel.getCurrentItemPosition() < 0) {

                        mTypeWheel.setSelectedItemPosition(0);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (PickerStateState.SEAT == pickState) {
            if (seattitleView != null) seattitleView.setText(getString(R.string.kSTRING_STADIUM_SELECT_SEAT));

            linear_stadium_seat_layout.setVisibility(View.VISIBLE);
            if (mSeatList != null && mTypeWheel != null) {
                try {
                    // Without a chosen row the previous mSectionSeatData is used again.
                    if (mRowData != null) {
                        mSectionSeatData = mConcertJsonParser.concertSectionSeatParser(mRowData.jsonArray);
                    }

                    // No seat keys means the section has no seats to choose: the seat row is
                    // hidden and the zone's default data becomes the control data.
                    if (mSectionSeatData.seatKeyMap.keySet().size() == 0) {

                        linear_stadium_seat_layout.setVisibility(View.INVISIBLE);
                        mConcertAllData.setSeat("");
                        mConcertAllData.setSeatIndex(0);
                        mConcertAllData.setControlData(mZoneData.defaultData);
                        Log.d(TAG, "mConcertAllData.getControlData = " + mConcertAllData.getControlData());
                        Log.d(TAG, "mConcertAllData.toString = " + mConcertAllData.toString());

                    }


                    Set keySet;
                    mSeatList.clear();
                    // The seat wheel only changes when the parser gave a seat map.
                    if (mSectionSeatData.seatData != null) {

                        keySet = mSectionSeatData.seatData.keySet();
                        for (Iterator iterator = keySet.iterator(); iterator.hasNext(); ) {
                            String key = (String)iterator.next();
                            mSeatList.add(key);
                        }
                        mTypeWheel.setData(mSeatList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The checks run in order and the first that fails decides the result, so a missing date is
     * reported before a late one, and so on down the levels.
     */
    public ValidErrorState isValid() {

        Button dateBtn = (Button) findViewById(R.id.stadium_dateinputview);
        Button zoneBtn = (Button) findViewById(R.id.stadium_zonebtnview);
        Button rowBtn = (Button) findViewById(R.id.stadium_rowbtnview);
        Button seatBtn = (Button) findViewById(R.id.stadium_seatbtnview);

        // Still showing the prompt set in refreshUI means no date was chosen.
        if (TextUtils.equals(dateBtn.getText(), getString(R.string.kSTRING_STADIUM_SELECT_DATE))) {

            return ValidErrorState.VALID_DATE;
        }

        GeneralHelper ginst = GeneralHelper.getInstance(this);
        if (dateBtn != null && dateBtn.getText() != null
                && !TextUtils.isEmpty(dateBtn.getText().toString())
                && ginst.ticketValidData(dateBtn.getText().toString())) {
            // The same ticketValidData test that warns during picking blocks the final step.
            return ValidErrorState.VALID_DATE_LATE;
        }


        // mSectionZoneData, mSectionRowData and mSectionSeatData are only assigned by
        // jsonDataLoad, so in server mode this check and the next three are skipped. A zone is
        // missing only when it is not automatic (no key 0) and its button is empty.
        if (mSectionZoneData != null && mSectionZoneData.zoneKeyMap.get(0) == null
                && TextUtils.equals(zoneBtn.getText(), getString(R.string.kSTRING_EMPTY))) {
            return ValidErrorState.VALID_ZONE;
        }

        // Covers the automatic-row case: the row button stays empty there, so this runs before the
        // row check and reports a missing seat when seats exist, none was chosen and none is
        // automatic.
        if (mSectionRowData != null && mSectionSeatData != null
                && mSectionRowData.rowKeyMap.get(0) != null
                && mSectionSeatData.seatKeyMap.keySet().size() > 0
                && TextUtils.equals(seatBtn.getText(), getString(R.string.kSTRING_EMPTY))
                && mSectionSeatData.seatKeyMap.get(0) == null) {
            return ValidErrorState.VALID_SEAT;
        }

        // A row is missing when rows are not automatic and the row button is still empty.
        if (mSectionRowData != null && mSectionRowData.rowKeyMap.get(0) == null
                && TextUtils.equals(rowBtn.getText(), getString(R.string.kSTRING_EMPTY))
                && mSectionRowData.rowKeyMap.get(0) == null) {
            return ValidErrorState.VALID_ROW;
        }

        // The general missing-seat case: seats exist, the seat button is empty and there is no
        // automatic seat.
        if (mSectionSeatData != null
                && mSectionSeatData.seatKeyMap.keySet().size() > 0
                && TextUtils.equals(seatBtn.getText(), getString(R.string.kSTRING_EMPTY))
                && mSectionSeatData.seatKeyMap.get(0) == null) {
            return ValidErrorState.VALID_SEAT;
        }

        // In server mode the seat comes from the server lists, after its zone and row.
        if (ginst.getSeatMethodType() == 1 && mSeatData == null) {
            return ValidErrorState.VALID_SEAT;
        }
        return ValidErrorState.VALID_SUCCESS;

    }

    @Override
    protected void handleMessageFromService(Message msg) {
        // Both message codes are handled the same way and carry a byte array.
        switch (msg.what) {
            case 0xFFB2:
            case 0xFFB3:
                Log.d(TAG, "recv B2");
                byte[] by = (byte[])msg.obj;
                if (by != null) {
                    // Each byte becomes two uppercase hex digits and a space; Formatter renders a
                    // negative byte as its unsigned value, so -1 becomes "FF".
                    StringBuilder bu = new StringBuilder(by.length);
                    for (byte byteChar : by){
                        bu.append(String.format("%02X ", byteChar));
                    }
                    Log.d("문자열 : ", String.valueOf(bu));
                    String[] targetmessage = new String(bu).split(" ");
                    // The fourth pair is parsed back from hex, giving the unsigned value of the
                    // fourth byte; bytes 01 02 03 5A give "5A", which is 90.
                    int battery = Integer.parseInt(targetmessage[3],16);
                    int percent = GeneralHelper.getInstance(this).getPercentValue(battery);
                    // Below the low threshold, an alert that cannot be cancelled is shown, and its
                    // OK turns the LED off, disconnects the device and closes the screen.
                    if (percent < Constants.BATTERY_LOW_VALUE) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_BATTERY_WARNING))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mService.requestLedOff();
                                        mService.disconnectDevice();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onServiceConnected() {
        // The LED is turned off each time the service connects.
        mService.requestLedOff();

    }

    @Override
    protected void onServiceDisconnected() {

    }

    /**
     * After a one second delay, records that the battery check comes from this screen and requests
     * it when the service is bound.
     */
    private void addGetBatteryInfo() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GeneralHelper.getInstance(StadiumActivity.this).batteryCheckType = GeneralHelper.BatteryCheckType.BatteryCheckType_Stadium;
                    if (mService != null) {
                        mService.requestB2();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Holds the current selection. Empty strings and 0 mean not chosen, which is also the state
     * the show*Data methods reset lower levels to.
     */
    public static class ConcertAllData {

        private String name = "";
        private String date = "";
        private int dateIndex = 0;
        private String zone = "";
        private int zoneIndex = 0;
        private String row = "";
        private int rowIndex = 0;
        private String seat = "";
        private int seatIndex = 0;
        private String controlData = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getDateIndex() {
            return dateIndex;
        }

        public void setDateIndex(int dateIndex) {
            this.dateIndex = dateIndex;
        }

        public String getZone() {
            return zone;
        }

        public void setZone(String zone) {
            this.zone = zone;
        }

        public int getZoneIndex() {
            return zoneIndex;
        }

        public void setZoneIndex(int zoneIndex) {
            this.zoneIndex = zoneIndex;
        }

        public String getRow() {
            return row;
        }

        public void setRow(String row) {
            this.row = row;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getSeat() {
            return seat;
        }

        public void setSeat(String seat) {
            this.seat = seat;
        }

        public int getSeatIndex() {
            return seatIndex;
        }

        public void setSeatIndex(int seatIndex) {
            this.seatIndex = seatIndex;
        }

        /**
         * Joins eight characters per byte, most significant bit first; {5, -1} gives
         * "0000010111111111".
         */
        public String byteArrayToBinaryString(byte[] b) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; ++i ) {
                sb.append(byteToBinaryString(b[i]));
            }
            return sb.toString();
        }

        public String byteToBinaryString(byte n) {

            StringBuilder sb = new StringBuilder("00000000");
            for (int bit = 0; bit < 8; bit++) {
                // Bit 0 goes to the last character, so 5 sets characters 7 and 5; only the low
                // eight bits are tested, so a negative byte's sign extension has no effect.
                if (((n >> bit) & 1) > 0) {
                    sb.setCharAt(7 - bit, '1');
                }
            }
            return sb.toString();
        }

        public byte[] binaryStringToByteArray(String s) {
            // One byte per full group of eight characters; extra characters at the end are
            // ignored, so a 17-character string gives 2 bytes.
            int count = s.length() / 8;

            byte[] b = new byte[count];
            for (int i = 1; i <= count; ++i) {
                b[i - 1] = binaryStringToByte(s.substring((i - 1) * 8, i * 8));
            }
            return b;
        }

        public byte binaryStringToByte(String s) {
            byte ret = 0, total = 0;
            for (int i = 0; i < 8; ++i) {
                // Character 7 - i sets bit i, and any character other than '1' counts as 0;
                // "10000000" gives (byte) 128, which is -128.
                ret = (s.charAt(7 - i) == '1') ? (byte) (1 << i) : 0;
                total = (byte) (ret | total);
            }
            return total;
        }

        // 40개 값으로 된 제어 데이터를 장치 전송 순서로 재배열하고 날짜 인덱스를 넣는다.
        public String getControlData() {

            // Anything that does not split into exactly 40 comma-separated values, including an
            // empty string, is returned unchanged.
            String[] sLists = controlData.split(",");
            if (sLists.length != 40) return controlData;

            // Output positions take inputs in a fixed order: position 3 takes input 16, position
            // 24 takes input 37, and position 11 takes dateIndex. Input 39 is not used. The (byte)
            // cast keeps the low eight bits, so 200 becomes -56, and a value that is not a number
            // throws NumberFormatException.
            byte[] by = new byte[] {
                    (byte)Integer.parseInt(sLists[0]), (byte)Integer.parseInt(sLists[1]),  (byte)Integer.parseInt(sLists[2]),  (byte)Integer.parseInt(sLists[16]),  (byte)Integer.parseInt(sLists[15]),
                    (byte)Integer.parseInt(sLists[3]), (byte)Integer.parseInt(sLists[10]), (byte)Integer.parseInt(sLists[24]), (byte)Integer.parseInt(sLists[11]), (byte)Integer.parseInt(sLists[12]),
                    (byte)Integer.parseInt(sLists[13]), (byte)dateIndex,                   (byte)Integer.parseInt(sLists[14]), (byte)Integer.parseInt(sLists[17]), (byte)Integer.parseInt(sLists[18]),
                    (byte)Integer.parseInt(sLists[19]), (byte)Integer.parseInt(sLists[20]), (byte)Integer.parseInt(sLists[21]), (byte)Integer.parseInt(sLists[22]), (byte)Integer.parseInt(sLists[23]),
                    (byte)Integer.parseInt(sLists[6]), (byte)Integer.parseInt(sLists[7]),  (byte)Integer.parseInt(sLists[8]),  (byte)Integer.parseInt(sLists[9]),  (byte)Integer.parseInt(sLists[37]),
                    (byte)Integer.parseInt(sLists[38]), (byte)Integer.parseInt(sLists[25]), (byte)Integer.parseInt(sLists[26]), (byte)Integer.parseInt(sLists[27]), (byte)Integer.parseInt(sLists[28]),
                    (byte)Integer.parseInt(sLists[29]), (byte)Integer.parseInt(sLists[30]), (byte)Integer.parseInt(sLists[31]), (byte)Integer.parseInt(sLists[32]), (byte)Integer.parseInt(sLists[33]),
                    (byte)Integer.parseInt(sLists[34]), (byte)Integer.parseInt(sLists[35]), (byte)Integer.parseInt(sLists[36]), (byte)Integer.parseInt(sLists[4]),  (byte)Integer.parseInt(sLists[5])
            };

            StringBuffer sb =new StringBuffer();
            // Parsing String.valueOf of a byte only gives back its signed value, so an input of
            // 200 comes out as -56 and a dateIndex of 300 as 44; the 40 values are joined by
            // commas with none at the end.
            sb.append(Integer.parseInt(String.valueOf(by[0]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[1]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[2]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[3]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[4]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[5]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[6]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[7]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[8]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[9]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[10]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[11]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[12]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[13]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[14]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[15]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[16]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[17]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[18]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[19]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[20]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[21]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[22]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[23]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[24]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[25]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[26]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[27]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[28]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[29]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[30]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[31]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[32]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[33]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[34]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[35]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[36]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[37]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[38]), 10)).append(",");
            sb.append(Integer.parseInt(String.valueOf(by[39]), 10));

            return sb.toString();
        }

        // 기존 문자열 인 경우.
        public String getControlDataOrignal() {
            // Returns the string exactly as set, without the 40-value reordering or the date
            // index.
            return controlData;
        }

        public void setControlData(String controlData) {
            this.controlData = controlData;
        }

        @Override
        public String toString() {
            // Used in the debug logs; it prints the raw control data, not the reordered form.
            return "ConcertAllData{" +
                    ", name='" + name + '\'' +
                    ", date='" + date + '\'' +
                    ", dateIndex=" + dateIndex +
                    ", zone='" + zone + '\'' +
                    ", zoneIndex=" + zoneIndex +
                    ", row='" + row + '\'' +
                    ", rowIndex=" + rowIndex +
                    ", seat='" + seat + '\'' +
                    ", seatIndex=" + seatIndex +
                    ", controlData='" + controlData + '\'' +
                    '}';
        }
    }
}
