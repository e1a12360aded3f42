/*
 * Lets the user type a barcode number by hand and opens PlaceResultActivity with it under the
 * extra "barcode". The screen applies fonts from assets and shows a clear button only while the
 * field has text. On done, isValid requires at least 13 characters and then
 * GeneralHelper.checkPlaceInfoDate. Either failure shows the same alert and keeps the user on the
 * screen. Custom slide animations run when the screen opens and when it finishes.
 */
package com.gallavik.seventeen2.Place;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Common.CustomViews.DoneButton;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;

import me.grantland.widget.AutofitTextView;

public class BarcodeDirectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this screen to the actList kept by BaseActivity.
        actList.add(this);
        // Runs during onCreate so the custom enter animation replaces the default one for this
        // start.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_barcode_direct);

        refreshUI();

        ImageButton deleteButton = (ImageButton) findViewById(R.id.barcode_direct_clear_button);
        // The field starts empty, so the clear button starts invisible. Alpha only hides it; a tap
        // on it still clears the empty field.
        deleteButton.setAlpha(0.0f);

        EditText editText = (EditText) findViewById(R.id.place_direct_textfield);
        editText.setHint(getString(R.string.kSTRING_DIRECT_INVALID));
        //textwatcher
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                ImageButton deleteButton = (ImageButton) findViewById(R.id.barcode_direct_clear_button);
                // The first typed character sets alpha to 1; deleting the last one sets it back to
                // 0.
                if(s.toString().length() > 0){
                    deleteButton.setAlpha(1.0f);
                } else {
                    deleteButton.setAlpha(0.0f);
                }
            }
        });


    }

    public void refreshUI(){
        // Builds all three typefaces from assets on each call; each path must exist in assets or
        // createFromAsset throws.
        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView navititleTV = (AutofitTextView)findViewById(R.id.place_direct_navititleview);
        AutofitTextView stadiumTV = (AutofitTextView)findViewById(R.id.stadium_titleview);
        EditText placeET = (EditText)findViewById(R.id.place_direct_textfield);
        DoneButton doneBT = (DoneButton)findViewById(R.id.place_direct_donebutton);

        navititleTV.setTypeface(boldFont);
        stadiumTV.setTypeface(lightFont);
        placeET.setTypeface(regularFont);
        doneBT.setTypeface(boldFont);
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void doBack(View view) {
        back();
    }

    public void back() {
        finish();
    }



    public void doDone(View view){
        if(isValid()) {
            EditText placeET = (EditText) findViewById(R.id.place_direct_textfield);
            String placeNumber = placeET.getText().toString();

            Intent i = new Intent(this, PlaceResultActivity.class);
            i.putExtra("barcode", placeNumber);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);
        }
    }

    public void doDeleteText(View view){
        EditText editText = (EditText)findViewById(R.id.place_direct_textfield);
        // Setting null empties the field, which fires onTextChanged and hides the clear button
        // again.
        editText.setText(null);
    }

    public boolean isValid(){
        EditText placeET = (EditText) findViewById(R.id.place_direct_textfield);
        String placeNumber = placeET.getText().toString();

        Log.d("입력된 바코드 번호", placeNumber + "");
        GeneralHelper generalHelper = GeneralHelper.from(this);


        // The cheap length check runs first. A 12-character entry fails here without reaching the
        // date check, while 13 or more characters go on to it.
        if (placeNumber.length() < 13) {

            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_DIRECT_FAILED), this);
            return false;
        }

        // 바코드의 날짜 정보 확인
        if (!generalHelper.checkPlaceInfoDate(placeNumber)) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_DIRECT_FAILED), this);
            return false;
        }

        return true;
    }

}//BarcodeDirectActivity End
