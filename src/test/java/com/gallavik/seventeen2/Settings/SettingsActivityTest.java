/*
 * Opens SettingsActivity and checks three things: the version label formatted with
 * kSTRING_SETTINGS_VERSION, that doOpenSource loads the open source URL kept in GeneralHelper into
 * the settings WebView, and that doPermissionGuide starts PermissionBluetoothActivity.
 */
package com.gallavik.seventeen2.Settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.gallavik.seventeen2.Helper.GeneralHelper;
import com.gallavik.seventeen2.Permission.PermissionBluetoothActivity;
import com.gallavik.seventeen2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the settings screen shows the app version, the open source page and the permission guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsVersionOpenSourceListAndGuide() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The URL is set after the screen is built, so doOpenSource must read it when pressed
        // rather than at creation.
        GeneralHelper.getInstance(settings).setOpenSourceListUrl("file:///android_asset/html/aos_open_source.html");
        assertEquals(settings.getString(R.string.kSTRING_SETTINGS_VERSION, "1.0.2"),
                ((TextView) settings.findViewById(R.id.settings_version_text)).getText().toString());
        settings.doOpenSource(null);
        assertEquals("file:///android_asset/html/aos_open_source.html",
                shadowOf((WebView) settings.findViewById(R.id.settings_webview)).getLastLoadedUrl());
        settings.doPermissionGuide(null);
        assertEquals(PermissionBluetoothActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
