/*
 * Loads a permission guide page, whose URL comes from GeneralHelper, into a WebView and asks the
 * system to enable Bluetooth when the default adapter is missing or off. checkPermission runs from
 * onCreate and from every onResume, and mBluetoothAsked limits the request to once per activity
 * instance. The WebView exposes an AndroidBridge to page scripts and shows page alerts as native
 * dialogs. Leaving the screen is possible only through its buttons. doDone also records agreement
 * and copies the server guide version into local storage, while mOnClose and doBack just finish.
 */
package com.gallavik.seventeen2.Permission;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Helper.AndroidBridge;
import com.gallavik.seventeen2.Helper.CustomJavaScriptListener;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Helper.WebViewClientImpl;
import com.gallavik.seventeen2.R;

/**
 * Shows a web permission guide and asks the user once to turn Bluetooth on when the adapter is off.
 */
public class PermissionBluetoothActivity extends BaseActivity implements CustomJavaScriptListener {

    private Context mContext;
    // Webview
    private WebView mWebView;
    private TextView txtText;

    // Bluetooth
    private BluetoothAdapter mBtAdapter;
    /**
     * Set before the enable request is launched so later onResume calls do not launch it again. It
     * is a plain field, so it starts false again in each new activity instance.
     */
    private boolean mBluetoothAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = this;


        setContentView(R.layout.activity_permission_bluetooth);
        setTitle(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH);


        // Must run before loadUrl because it is what assigns mWebView.
        initWebView();

        String strUrl = GeneralHelper.getInstance(this).getPermissionGuideUrl();
        mWebView.loadUrl(strUrl);

        // onResume follows onCreate, so checkPermission runs twice at launch; the flag makes the
        // second call do nothing.
        checkPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again each time the screen returns to the foreground, including after the enable
        // request closes. The request is shown only once, so a refusal is not asked again.
        checkPermission();
    }

    @Override
    public void callToJavaScript(String msg) {

    }

    @Override
    public void onCallFromJavaScript(String msg) {

    }

    public void initWebView() {
        mWebView = (WebView) findViewById(R.id.bluetooth_webview);

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touch handling to the WebView itself.
                return false;
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollContainer(true);
        // 캐시된 파일 사용을 위한 경로 설정
        mWebView.getSettings().setAppCachePath(mContext.getCacheDir().getPath());
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        AndroidBridge androidBridge = new AndroidBridge(mWebView, this);
        androidBridge.setCustomJavascriptListener(this);
        // Combined with overview mode and wide viewport below, this starts the page zoomed out to
        // the screen width.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // Page scripts reach the bridge under the JavaScript name "Bluetooth".
        mWebView.addJavascriptInterface(androidBridge, "Bluetooth");

        WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {

                // Replaces the default JavaScript alert. The page's alert call stays pending until
                // result.confirm() runs, so the dialog is non-cancelable and OK is its only way
                // out. Returning true tells the WebView the alert is handled here.
                AlertDialog.Builder b = new AlertDialog.Builder(PermissionBluetoothActivity.this);

                b.setTitle(getString(R.string.kSTRING_ALERT_TITLE)).setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();
                return true;
            }
        });


    }


    public boolean checkBlueTooth() {
        // Refreshes mBtAdapter on each call. Both a device without Bluetooth and an adapter that
        // is off give false.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            return false;
        }

        if (!mBtAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    private void checkPermission() {
        // On a device with no adapter the request is still launched, once, because only the flag
        // stops it.
        if (!checkBlueTooth() && !mBluetoothAsked) {
            mBluetoothAsked = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Reports RESULT_OK without storing agreement, unlike doDone.
     */
    public void mOnClose(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void doDone(View view) {
        // Stores agreement as 1 and copies the server guide version into the local one before
        // returning RESULT_OK.
        GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1);

        String serverVersion = GeneralHelper.getInstance(this).getServerPermissionGuideVersion();
        GeneralHelper.getInstance(this).setLocalPermissionGuideVersion(serverVersion);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Consumes every touch except ACTION_OUTSIDE, which is passed on as unhandled.
        if ((event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE)) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    public void doBack(View view){
        // Finishes without setting a result, so the caller gets the platform default,
        // RESULT_CANCELED.
        finish();
    }

}
