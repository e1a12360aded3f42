/*
 * Shows the installed version name in its label. On demand it loads the open source list into the
 * layout's WebView, and it can start PermissionBluetoothActivity as the permission guide.
 */
package com.gallavik.seventeen2.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Permission.PermissionBluetoothActivity;
import com.gallavik.seventeen2.R;

/**
 * The app version, the open source list page and the permission guide.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // If the package lookup fails, this stays empty and the label still shows, with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.settings_version_text)).setText(getString(R.string.kSTRING_SETTINGS_VERSION, version));
    }

    public void doOpenSource(View view) {
        WebView webView = (WebView) findViewById(R.id.settings_webview);
        // The WebView is made visible first, so the list shows as soon as it loads.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(GeneralHelper.getInstance(this).getOpenSourceListUrl());
    }

    public void doPermissionGuide(View view) {
        // Started without a request code, so any result that screen sets is not read here.
        startActivity(new Intent(this, PermissionBluetoothActivity.class));
    }

    public void doBack(View view) {
        finish();
    }
}
