package com.gallavik.seventeen2.Helper;

/**
 * Two-way calls between a screen and the page in its WebView.
 */
public interface CustomJavaScriptListener {

    // Native to page: passes msg to the page's JavaScript.
    void callToJavaScript(String msg);

    // Page to native: a message the page sent through AndroidBridge.
    void onCallFromJavaScript(String msg);
}
