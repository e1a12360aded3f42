package com.gallavik.seventeen2.QnA;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.R;

/**
 * Questions and answers. The factory initialisation ends with RESULT_OK after the user confirms
 * it; MainActivity then starts the factory firmware update.
 */
public class QnAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qna);
    }

    public void doFirmwareInit(View view) {
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_QNA_FIRMWARE_INIT_CONFIRM), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public void doBack(View view) {
        finish();
    }
}
