package com.gallavik.seventeen2.Helper;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the light stick settings: a JSON object of groups by name, each with search_names,
 * ui_format and products (settings by model name).
 */
public class ServerSettingParser {

    private static final String TAG = "ServerSettingParser";

    private static ServerSettingParser mInstance;

    private JSONObject mSetting = new JSONObject();

    // Creates the shared instance, empty until setServerSetting.
    public static synchronized void init(Context context) {
        if (mInstance == null) {
            mInstance = new ServerSettingParser();
        }
    }

    public static synchronized ServerSettingParser getInstance() {
        if (mInstance == null) {
            mInstance = new ServerSettingParser();
        }
        return mInstance;
    }

    /**
     * Replaces the settings with the given JSON text. Text that does not parse keeps the old ones.
     */
    public void setServerSetting(String text) {
        if (text == null) return;
        try {
            mSetting = new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "setServerSetting: " + e.getMessage());
        }
    }

    // The BLE device names of the group, empty when unknown.
    public ArrayList<String> getSearchNames(String group) {
        ArrayList<String> names = new ArrayList<String>();
        JSONObject groupObj = mSetting.optJSONObject(group);
        JSONArray array = groupObj != null ? groupObj.optJSONArray("search_names") : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                names.add(array.optString(i));
            }
        }
        return names;
    }

    // The group's ui_format, empty when unknown.
    public HashMap<String, Object> getUIFormat(String group) {
        JSONObject groupObj = mSetting.optJSONObject(group);
        return toMap(groupObj != null ? groupObj.optJSONObject("ui_format") : null);
    }

    // The settings of one model of the group, empty when unknown.
    public HashMap<String, Object> getProductSetting(String group, String model) {
        JSONObject groupObj = mSetting.optJSONObject(group);
        JSONObject products = groupObj != null ? groupObj.optJSONObject("products") : null;
        return toMap(products != null && model != null ? products.optJSONObject(model) : null);
    }

    /**
     * Puts 40 control values into the device order of ConcertAllData.getControlData(), as unsigned
     * numbers (0..255). Slot 11 holds countIndex when hasCellCountIndex, else value 39. Any other
     * count of values is returned unchanged.
     */
    public String[] orderingControlData(String[] values, byte countIndex, boolean hasCellCountIndex) {
        if (values == null || values.length != 40) return values;

        int[] order = new int[] {
                0, 1, 2, 16, 15, 3, 10, 24, 11, 12,
                13, 39, 14, 17, 18, 19, 20, 21, 22, 23,
                6, 7, 8, 9, 37, 38, 25, 26, 27, 28,
                29, 30, 31, 32, 33, 34, 35, 36, 4, 5
        };

        String[] result = new String[40];
        for (int i = 0; i < 40; i++) {
            int value = Integer.parseInt(values[order[i]].trim());
            if (i == 11 && hasCellCountIndex) {
                value = countIndex;
            }
            result[i] = String.valueOf(value & 0xFF);
        }
        return result;
    }

    private static HashMap<String, Object> toMap(JSONObject obj) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (obj == null) return map;
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, obj.opt(key));
        }
        return map;
    }
}
