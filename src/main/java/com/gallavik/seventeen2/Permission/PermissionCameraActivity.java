package com.gallavik.seventeen2.Permission;

import android.Manifest;

import com.gallavik.seventeen2.R;

/**
 * Asks for the camera permission and ends with RESULT_OK once it is granted.
 */
public class PermissionCameraActivity extends PermissionLocationActivity {

    @Override
    protected String[] getPermissions() {
        return new String[] {Manifest.permission.CAMERA};
    }

    @Override
    protected int getGuideText() {
        return R.string.kSTRING_PERMISSION_CAMERA_GUIDE;
    }
}
