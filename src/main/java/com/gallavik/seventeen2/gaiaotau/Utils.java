package com.gallavik.seventeen2.gaiaotau;

import android.content.Context;

import com.gallavik.seventeen2.Helper.DownloadHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small helpers.
 */
public class Utils {

    // The light stick settings shipped in the app's assets.
    public static final String SETTING_ASSET = "lightstick_setting.json";

    /**
     * The text of the settings asset, or null when it can't be read.
     */
    public static String loadSettingFromAsset(Context context) {
        try {
            InputStream in = context.getAssets().open(SETTING_ASSET);
            try {
                return new String(DownloadHelper.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
