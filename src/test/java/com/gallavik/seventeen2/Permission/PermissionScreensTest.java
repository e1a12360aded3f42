/*
 * Drives the three permission screens under Robolectric. The Bluetooth guide loads the guide URL
 * kept in GeneralHelper into its WebView. It asks to enable Bluetooth while the adapter is off and
 * starts nothing more once it is on; on done it records agreement and the server guide version
 * locally. The location and camera screens go through answer, which presses allow, checks the
 * exact permissions requested and feeds back a grant or denial. A denial keeps the screen open
 * with an alert, and a grant finishes it with RESULT_OK.
 */
package com.gallavik.seventeen2.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import com.gallavik.seventeen2.AppHost;
import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Job 15: the permission guide with the Bluetooth request, and the location and camera permission screens. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    /** Asks on the screen's button; the system answers with the user's choice. */
    private static void answer(PermissionLocationActivity screen, boolean grant, String... permissions) {
        // doAllow makes the screen request permissions; the shadow records that request so its
        // request code can be replayed below.
        screen.doAllow(null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Joining both lists compares their order too, so the screen must ask for the permissions
        // in exactly this order.
        assertEquals(String.join(",", permissions), String.join(",", request.requestedPermissions));
        // Granting in the shadow application means permission checks report the grant as well, not
        // only the result array.
        if (grant) shadowOf(AppHost.app()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        // 0 and -1 are the platform's PERMISSION_GRANTED and PERMISSION_DENIED values.
        Arrays.fill(results, grant ? 0 : -1);
        screen.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    @Test
    public void eachScreenEndsWithResultOkOnceItsPermissionIsGranted() {
        GeneralHelper helper = GeneralHelper.getInstance(AppHost.app());
        helper.setPermissionGuideUrl("file:///android_asset/html/aos_access_right_eng.html");
        helper.setServerPermissionGuideVersion("7");
        // With the adapter off, the guide is expected to ask to enable Bluetooth as soon as it is
        // set up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<PermissionBluetoothActivity> guide = Robolectric.buildActivity(PermissionBluetoothActivity.class).setup();
        assertEquals("file:///android_asset/html/aos_access_right_eng.html",
                shadowOf((WebView) guide.get().findViewById(R.id.bluetooth_webview)).getLastLoadedUrl());
        Intent enable = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The queue is cleared so the null check after resume sees only what resume itself starts.
        shadowOf(guide.get()).clearNextStartedActivities();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing and resuming re-runs the screen's start-up checks; with Bluetooth now on, no new
        // enable request may appear.
        guide.pause().resume();
        assertNull(shadowOf(guide.get()).getNextStartedActivity());
        guide.get().doDone(null);
        assertEquals(Activity.RESULT_OK, shadowOf(guide.get()).getResultCode());
        // Done stores agreement as 1 and copies the server guide version "7" into the local
        // version.
        assertEquals(1, helper.getAgreeLocalPermissionGuide());
        assertEquals("7", helper.getLocalPermissionGuideVersion());

        PermissionLocationActivity location = Robolectric.buildActivity(PermissionLocationActivity.class).setup().get();
        answer(location, false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(location.isFinishing());
        // A denial leaves the location screen open and shows the denied message.
        assertEquals(location.getString(R.string.kSTRING_PERMISSION_DENIED), AppHost.alertMessage());
        // The same screen can ask again after a denial, and this time the grant finishes it.
        answer(location, true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(location.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());

        PermissionCameraActivity camera = Robolectric.buildActivity(PermissionCameraActivity.class).setup().get();
        // The camera screen does not finish on its own before its permission is answered.
        assertFalse(camera.isFinishing());
        answer(camera, true, Manifest.permission.CAMERA);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }
}
