/*
 * Sends repeated seat-statistics POSTs and counts their outcomes on screen. Two text watchers copy
 * the typed request total and interval into fields. clickedTestStart checks that both are
 * positive, then starts a background loop. On each pass the loop bumps sendCount, posts one
 * seatStatistics call to the UI thread and sleeps for the interval, while the response handler
 * raises successCount or failCount and writes them to their views. clickedTestStop raises
 * threadStop, which ends the loop on its next pass, and zeroes every counter and field.
 */
package com.gallavik.seventeen2.Helper;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Common.CustomViews.DoneButton;
import com.gallavik.seventeen2.R;

import cz.msebera.android.httpclient.Header;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class APICallTester extends BaseActivity {
    /**
     * Sent as the app_version parameter of every test request; it keeps its initial value if the
     * package lookup in onCreate fails.
     */
    private String appVersion = "";
    /**
     * Total number of requests a run may send, compared against sendCount on each loop pass; 0
     * means nothing has been entered yet.
     */
    private int requestCount = 0;
    /**
     * Pause between requests in milliseconds, since the loop hands it to Thread.sleep; 1000 waits
     * one second.
     */
    private int sendInterval = 0;
    private int sendCount = 0;
    private int successCount = 0;
    private int failCount = 0;
    /**
     * Set by clickedTestStop and polled once per loop pass, so a stop takes effect after at most
     * one interval.
     */
    private Boolean threadStop = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        actList.add(this);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(R.layout.activity_api_calltest);

        // Reads this app's own versionName; on NameNotFoundException the trace is printed and
        // appVersion is left unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        refreshUI();

        DoneButton startButton = ((DoneButton) findViewById(R.id.test_start_button));
        DoneButton stopButton = ((DoneButton) findViewById(R.id.test_stop_button));
        startButton.setAlpha(1);
        stopButton.setAlpha(1);

        AutofitTextView txtSendInterval = ((AutofitTextView) findViewById(R.id.send_interval_textview));
        AutofitTextView txtSendCount = ((AutofitTextView) findViewById(R.id.request_count_textview));
        AutofitTextView txtSuccessCount = ((AutofitTextView) findViewById(R.id.response_sucesscount_textview));
        AutofitTextView txtFailCount = ((AutofitTextView) findViewById(R.id.response_failcount_textview));

        final EditText editTextSendInterval = (EditText) findViewById(R.id.send_interval_textfield);
        editTextSendInterval.setHint(getString(R.string.kSTRING_DIRECT_INVALID));

        editTextSendInterval.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text maps to 0, which clickedTestStart refuses; any other text goes
                // through Integer.parseInt on each keystroke, e.g. typing 1, 0, 0, 0 leaves 1000
                // once the last digit is in.
                if (s.length() == 0)
                    sendInterval = 0;
                else
                    sendInterval = Integer.parseInt(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final EditText editTextRequestCount = (EditText) findViewById(R.id.request_count_textfield);
        editTextRequestCount.setHint(getString(R.string.kSTRING_DIRECT_INVALID));
        editTextRequestCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same mapping as the interval field: clearing the field resets requestCount to 0.
                if (s.length() == 0)
                    requestCount = 0;
                else
                    requestCount = Integer.parseInt(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void refreshUI()
    {
        // Reads the light, regular and bold font files from the app's assets each time it is
        // called; createFromAsset throws a RuntimeException if a file is missing.
        Typeface lightTypeFace = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldTypeFace = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
    }
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }
    public void clickedTestStart(View view)
    {
        // Cleared first so that a stop from an earlier run does not end the new loop at once.
        threadStop = false;

        // Both checks run before any thread is made; each shows an alert and returns, so a zero or
        // negative count or interval sends nothing.
        if(requestCount<=0)
        {

            showAlertViewNoTitle("Send Count 는 0보다 큰값을 입력해야 합니다.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return;
        }

        if(sendInterval<=0)
        {
            showAlertViewNoTitle("Send Interval 는 0보다 큰값을 입력해야 합니다.1000 은 1초입니다.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            return;
        }
        // Worked example: count 3 with interval 1000 sends at about 0 s, 1 s and 2 s. After the
        // third sleep sendCount is 3, the count check breaks and the thread ends. sendCount is
        // reset only by clickedTestStop, so raising the count to 5 after that run and starting
        // again sends two more.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Thread.currentThread().setName("Alex's thread");

                while (true)
                {
                    if(threadStop)
                        break;

                    if(requestCount<=sendCount)
                        break;

                    try
                    {
                        // Counted here, so the check above sees each request before the next pass.
                        sendCount++;
                        // The call is posted rather than made here, so APIClient and the response
                        // handler are built on the UI thread; this thread only counts and sleeps.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {


                                seatStatistics("1,1,1",
                                            "1구역 1열 1번",
                                            "1,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,3,4",
                                            "2019-09-15",
                                        appVersion);
                            }
                        });
                        // An exception in this block, such as an interrupt of the sleep, is
                        // printed and the loop goes on to its next checks.
                        Thread.sleep(sendInterval);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

            }
        });
        t.start();
    }

    public void clickedTestStop(View view)
    {
        // The loop sees threadStop, and also requestCount now at 0, on its next pass. A request
        // already posted can still answer and bump a counter after this reset.
        threadStop = true;
        requestCount = 0;
        sendCount = 0;
        successCount = 0;
        // The setText calls below fire the two watchers, which parse "0" back into requestCount
        // and sendInterval, so fields and counters agree.
        failCount = 0;

        ((EditText) findViewById(R.id.request_count_textfield)).setText("0");
        ((EditText) findViewById(R.id.send_interval_textfield)).setText("0");
        ((AutofitTextView) findViewById(R.id.response_sucesscount_textview)).setText("0");
        ((AutofitTextView) findViewById(R.id.response_failcount_textview)).setText("0");
    }

    /**
     * Wraps APIClient.seatStatistics with fixed seat, label and control values plus the app
     * version, and counts each outcome. The handler is built on the UI thread, so loopj delivers
     * its callbacks there, and they can set the counter views directly. If APIClient finds no
     * product setting it sends nothing, and neither counter moves.
     */
    private void seatStatistics(String seatData,String seatString,String controlData,String concertDate,String appVersion) {



        APIClient.seatStatistics(new JsonHttpResponseHandler()
        {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                successCount++;
                ((AutofitTextView) findViewById(R.id.response_sucesscount_textview)).setText(String.valueOf(successCount));

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Log.d("tester", "onFailure");
                failCount++;
                ((AutofitTextView) findViewById(R.id.response_failcount_textview)).setText(String.valueOf(failCount));
                super.onFailure(statusCode, headers, responseString, throwable);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // No body or a JSON body: counted as the text failure above.
                onFailure(statusCode, headers, errorResponse == null ? null : errorResponse.toString(), throwable);
            }
        },seatData,seatString,controlData,concertDate,appVersion);
    }

}
