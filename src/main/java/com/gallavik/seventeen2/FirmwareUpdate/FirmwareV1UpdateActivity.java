/*
 * Runs a single firmware update per screen. onCreate reads the file name, download path and both
 * version strings from the launching intent. onServiceConnected downloads the file on a worker
 * thread and hands it to the bound BLEService. handleMessageFromService then follows the service's
 * upgrade messages until endUpdate reports the outcome and closes the screen. getFirmwareUrl is
 * the only step that varies by model, and FirmwareV2UpdateActivity overrides it.
 */
package com.gallavik.seventeen2.FirmwareUpdate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavik.seventeen2.Common.Service.BLEService;
import com.gallavik.seventeen2.Helper.APIClient;
import com.gallavik.seventeen2.Helper.DownloadHelper;
import com.gallavik.seventeen2.R;
import com.gallavik.seventeen2.gaiaotau.activities.ModelActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import java.io.File;

/**
 * Downloads the firmware file of the 1010 light stick (the factory one for a factory
 * initialisation), sends it through BLEService with the progress shown, reports the result to the
 * statistics API and closes.
 */
public class FirmwareV1UpdateActivity extends ModelActivity {

    private String mFileName;
    private String mFilePath;
    private String mOldVersion;
    private String mNewVersion;
    private boolean mIsFactoryInit;
    /**
     * Set on the first service connection and never cleared, so a later reconnect does not start a
     * second download or upgrade.
     */
    private boolean mStarted = false;

    private ProgressBar mProgressBar;
    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        mFileName = getIntent().getStringExtra("FIRMWARE_FILE_NAME");
        mFilePath = getIntent().getStringExtra("FIRMWARE_FILE_PATH");
        mOldVersion = getIntent().getStringExtra("FIRMWARE_OLD_VER");
        mNewVersion = getIntent().getStringExtra("FIRMWARE_NEW_VER");
        // The empty-string key carries the factory-initialisation flag.
        mIsFactoryInit = getIntent().getBooleanExtra("", false);

        mProgressBar = (ProgressBar) findViewById(R.id.firmware_progress);
        mStatusText = (TextView) findViewById(R.id.firmware_status_text);
    }

    /**
     * The folder the firmware file is downloaded from.
     */
    protected String getFirmwareUrl(boolean isFactoryInit) {
        // Returns the base folder only; onServiceConnected appends mFilePath to it to form the
        // download URL.
        return isFactoryInit ? APIClient.getFactoryFirmwareUrlV1() : APIClient.getFirmwareUrlV1();
    }

    /**
     * The update starts once the service is bound, so that the file can be handed to it.
     */
    @Override
    protected void onServiceConnected() {
        if (mStarted) return;
        mStarted = true;

        mStatusText.setText(R.string.kSTRING_FIRMWARE_DOWNLOADING);
        final String url = getFirmwareUrl(mIsFactoryInit) + mFilePath;
        // doDownload blocks on the network, so it runs off the UI thread, and the result comes
        // back through runOnUiThread because endUpdate changes views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downloaded = true;
                try {
                    DownloadHelper.getInstance(FirmwareV1UpdateActivity.this).doDownload(url, mFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloaded = false;
                }
                // A final copy is needed so the inner Runnable can read the outcome.
                final boolean ok = downloaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mService is checked again here because the download may take a while; a
                        // failed download and a missing service both end as an unsuccessful
                        // update.
                        if (ok && mService != null) {
                            // DownloadHelper saves into getFilesDir() under mFileName, so this
                            // File points at the file just written.
                            mService.startUpgrade(new File(getFilesDir(), mFileName));
                        } else {
                            endUpdate(false);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onServiceDisconnected() {

    }

    @Override
    protected void handleMessageFromService(Message msg) {
        switch (msg.what) {
            case BLEService.MSG_UPGRADE_FINISHED:
                endUpdate(true);
                break;

            case BLEService.MSG_UPGRADE_CONFIRMATION: // every confirmation is accepted, as ConnectActivity does
                mService.sendConfirmation((int) msg.obj, true);
                break;

            case BLEService.MSG_UPGRADE_STEP:
                mStatusText.setText(ResumePoints.getLabel((int) msg.obj));
                break;

            case BLEService.MSG_UPGRADE_ERROR:
                endUpdate(false);
                break;

            case BLEService.MSG_UPGRADE_PROGRESS:
                // The percentage is truncated, not rounded, for both the bar and the text, so 42.9
                // shows as 42.
                int percent = (int) ((UploadProgress) msg.obj).getPercentage();
                mProgressBar.setProgress(percent);
                mStatusText.setText(getString(R.string.kSTRING_FIRMWARE_UPLOADING, percent));
                break;
        }
    }

    /**
     * Reports the result to the statistics API and closes after the user reads it.
     */
    private void endUpdate(boolean success) {
        // The handler overrides no callbacks, so the statistics reply is not acted on; which call
        // is made follows the same factory flag as the download folder.
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler();
        if (mIsFactoryInit) {
            APIClient.factoryfirmwareStatistics(handler, mOldVersion, mNewVersion, success);
        } else {
            APIClient.firmwareStatistics(handler, mOldVersion, mNewVersion, success);
        }

        // The status text must be set before the dialog is built, because the dialog copies its
        // message from it.
        mStatusText.setText(success ? R.string.kSTRING_FIRMWARE_SUCCESS : R.string.kSTRING_FIRMWARE_FAILED);
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), mStatusText.getText().toString(), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The screen closes only when the user dismisses the alert.
                finish();
            }
        });
    }
}
