/*
 * Checks the permissions that getPermissions names, once on create and again when the system
 * request answers. When all of them are granted it sets RESULT_OK and finishes; otherwise the
 * screen stays open on its guide text until doAllow or doBack. PermissionCameraActivity overrides
 * only getPermissions and getGuideText, so it shares this whole flow.
 */
package com.gallavik.seventeen2.Permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gallavik.seventeen2.Base.BaseActivity;
import com.gallavik.seventeen2.R;

/**
 * Asks for the location permission and ends with RESULT_OK once it is granted.
 */
public class PermissionLocationActivity extends BaseActivity {

    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so answers to other
     * requests are ignored.
     */
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_location);
        ((TextView) findViewById(R.id.permission_guide_text)).setText(getGuideText());

        // If everything is already granted, the screen closes at once with RESULT_OK and the user
        // never sees it.
        if (isGranted()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    protected String[] getPermissions() {
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    protected int getGuideText() {
        return R.string.kSTRING_PERMISSION_LOCATION_GUIDE;
    }

    /**
     * For location, fine and coarse must both be granted, so a grant of coarse alone counts as not
     * granted.
     */
    private boolean isGranted() {
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer to this system prompt arrives in onRequestPermissionsResult.
     */
    public void doAllow(View view) {
        ActivityCompat.requestPermissions(this, getPermissions(), REQUEST_PERMISSION);
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;

        // Rechecks the real state instead of reading grantResults, so a partial grant shows the
        // denied alert and keeps the screen open.
        if (isGranted()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_PERMISSION_DENIED), this);
        }
    }
}
