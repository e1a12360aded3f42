/*
 * Passes string messages from page JavaScript in a WebView to a Java listener; callbackHandler
 * logs each message and reposts it through a Handler to the listener.
 */
package com.gallavik.seventeen2.Helper;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gallavik.seventeen2.Base.BaseActivity;

public class AndroidBridge {
    private String TAG = "AndroidBridge";    // TAG
    /**
     * Optional; messages that arrive while it is null are logged and then dropped.
     */
    private CustomJavaScriptListener listener;    // CallBack Listener
    private WebView mAppView;
    private BaseActivity mContext;

    public AndroidBridge(WebView _mAppView, BaseActivity _mContext) {
        mAppView = _mAppView;
        mContext = _mContext;
    }

    // CallBack Listener 설정하기
    public void setCustomJavascriptListener(CustomJavaScriptListener listener) {
        this.listener = listener;
    }

    public final Handler handler = new Handler();

    // JavaScirpt 가 호출할 Java Method
    @JavascriptInterface
    public void callbackHandler(final String _message) {
        Log.d(TAG, _message);

        // JavascriptInterface methods run on a WebView background thread; posting moves the
        // listener call to the looper of the thread that built this bridge.
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onCallFromJavaScript(_message);
            }
        });
    }
}
