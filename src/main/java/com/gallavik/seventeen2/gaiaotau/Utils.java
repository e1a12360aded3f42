package com.gallavik.seventeen2.gaiaotau;

import android.content.Context;

import java.io.ByteArrayOutputStream;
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
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
