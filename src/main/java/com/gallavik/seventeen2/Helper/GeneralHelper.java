/*
 * Each getter and setter reads or writes a single key of one private preferences file through the
 * small typed helpers, and returns the given default when the key is absent. The concert selection
 * is stored as one JSON string and rebuilt into a StadiumActivity.ConcertAllData. The date checks
 * parse with parseDate and compare against today(), so every comparison is by whole calendar day.
 * batteryCheckType and connectedModelName exist only in memory. getInstance must have received a
 * non-null context once before any settings call, since prefs() uses mContext.
 */
package com.gallavik.seventeen2.Helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.gallavik.seventeen2.Base.Constants;
import com.gallavik.seventeen2.Stadium.StadiumActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One shared instance that keeps the app's settings in SharedPreferences, plus the state of the
 * current connection (batteryCheckType, connectedModelName) and a few checks.
 */
public class GeneralHelper {

    /**
     * Every key below lives in this one file, opened with MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "seventeen2_settings";

    private static GeneralHelper mInstance;

    /**
     * Holds the application context when there is one, so the shared instance does not keep an
     * activity alive.
     */
    private Context mContext;

    // What the next battery reply (B2/B3) is for.
    public enum BatteryCheckType {
        BatteryCheckType_Protocol,
        BatteryCheckType_Menu,
        BatteryCheckType_Stadium
    }

    // Light stick models. valueOf() gives the model name, the product key in the settings.
    public enum DeviceModelName {
        LIGHT_STICK_1010("lightstick_1010"),
        LIGHT_STICK_1020("lightstick_1020"),
        LIGHT_STICK_NORDIC("lightstick_nordic");

        private final String modelName;

        DeviceModelName(String modelName) {
            this.modelName = modelName;
        }

        /**
         * An instance method with no argument, separate from the static Enum.valueOf(String);
         * LIGHT_STICK_1010.valueOf() returns lightstick_1010.
         */
        public String valueOf() {
            return modelName;
        }
    }

    /**
     * Not saved in the preferences, so every new process starts with these defaults until code
     * sets them.
     */
    public BatteryCheckType batteryCheckType = BatteryCheckType.BatteryCheckType_Protocol;
    public DeviceModelName connectedModelName = DeviceModelName.LIGHT_STICK_1020;

    private GeneralHelper() {
    }

    /**
     * A null context keeps the context given earlier.
     */
    public static synchronized GeneralHelper getInstance(Context context) {
        // Created lazily, and synchronized so two threads cannot create two instances.
        if (mInstance == null) {
            mInstance = new GeneralHelper();
        }
        if (context != null) {
            mInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return mInstance;
    }

    /**
     * Another name for getInstance, so the same null-context rule applies.
     */
    public static GeneralHelper from(Context context) {
        return getInstance(context);
    }

    /**
     * Looked up on every call; throws NullPointerException if no non-null context has reached
     * getInstance yet.
     */
    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * def is returned only when the key is absent; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    private String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    // Servers
    public String getFrontServerUrl() { return getString("front_server_url", ""); }
    public void setFrontServerUrl(String url) { putString("front_server_url", url); }

    public String getMainServerUrl() { return getString("main_server_url", ""); }
    public void setMainServerUrl(String url) { putString("main_server_url", url); }

    /**
     * Falls back to Constants.KPOP_GROUP_NAME until a name is stored.
     */
    public String getKPOPGroupName() { return getString("kpop_group_name", Constants.KPOP_GROUP_NAME); }
    public void setKPOPGroupName(String name) { putString("kpop_group_name", name); }

    // Chosen concert
    public String getSelectConcertStadiumName() { return getString("concert_stadium_name", ""); }
    public void setSelectConcertStadiumName(String name) { putString("concert_stadium_name", name); }

    public String getSelectConcertStadiumServerAddr() { return getString("concert_stadium_server_addr", ""); }
    public void setSelectConcertStadiumServerAddr(String addr) { putString("concert_stadium_server_addr", addr); }

    // Last device and its PINs
    public String getLastDevice() { return getString("last_device", null); }
    public void setLastDevice(String address) { putString("last_device", address); }

    /**
     * 0 until a PIN is stored.
     */
    public int getPin1() { return getInt("pin1", 0); }
    public void setPin1(int pin) { putInt("pin1", pin); }

    public int getPin2() { return getInt("pin2", 0); }
    public void setPin2(int pin) { putInt("pin2", pin); }

    // App settings from the server
    public int getAppUseQRcode() { return getInt("app_use_qrcode", 0); }
    public void setAppUseQRcode(int value) { putInt("app_use_qrcode", value); }

    // -1 until the server has answered.
    public int getUseLightControl() { return getInt("use_light_control", -1); }
    public void setUseLightControl(int value) { putInt("use_light_control", value); }

    public void setAppUseFirmwareInit(int value) { putInt("app_use_firmware_init", value); }

    public int getAppUseInAppUpdate() { return getInt("app_use_inapp_update", 0); }
    public void setAppUseInAppUpdate(int value) { putInt("app_use_inapp_update", value); }

    public int getAppUsePoster() { return getInt("app_use_poster", 0); }
    public void setAppUsePoster(int value) { putInt("app_use_poster", value); }

    public int getSeatMethodType() { return getInt("seat_method_type", 0); }
    public void setSeatMethodType(int value) { putInt("seat_method_type", value); }

    public void setMainSkinVersion(String version) { putString("main_skin_version", version); }

    public void setMemberSkinVersion(String version) { putString("member_skin_version", version); }

    public String getYoutubeUrl() { return getString("youtube_url", ""); }
    public void setYoutubeUrl(String url) { putString("youtube_url", url); }

    public String getGoogleStoreUrl() { return getString("google_store_url", ""); }
    public void setGoogleStoreUrl(String url) { putString("google_store_url", url); }

    public String getFirmwareV1() { return getString("firmware_v1", ""); }
    public void setFirmwareV1(String version) { putString("firmware_v1", version); }

    public String getFirmwareV2() { return getString("firmware_v2", ""); }
    public void setFirmwareV2(String version) { putString("firmware_v2", version); }

    // Permission guide
    public String getPermissionGuideUrl() { return getString("permission_guide_url", ""); }
    public void setPermissionGuideUrl(String url) { putString("permission_guide_url", url); }

    public int getAgreeLocalPermissionGuide() { return getInt("agree_local_permission_guide", 0); }
    public void setAgreeLocalPermissionGuide(int value) { putInt("agree_local_permission_guide", value); }

    // Both versions are null until stored.
    public String getServerPermissionGuideVersion() { return getString("server_permission_guide_version", null); }
    public void setServerPermissionGuideVersion(String version) { putString("server_permission_guide_version", version); }

    public String getLocalPermissionGuideVersion() { return getString("local_permission_guide_version", null); }
    public void setLocalPermissionGuideVersion(String version) { putString("local_permission_guide_version", version); }

    // Poster. The local version is null until a poster was fetched, so the first check differs.
    public String getPosterServerVersion() { return getString("poster_server_version", ""); }
    public void setPosterServerVersion(String version) { putString("poster_server_version", version); }

    public String getPosterLocalVersion() { return getString("poster_local_version", null); }
    public void setPosterLocalVersion(String version) { putString("poster_local_version", version); }

    // Seat file, concert, app version, skin
    public String getSeatFileVersion() { return getString("seat_file_version", null); }
    public void setSeatFileVersion(String version) { putString("seat_file_version", version); }

    public void setConcertID(String id) { putString("concert_id", id); }

    /**
     * null until a version check has been stored.
     */
    public String getLastAppVersionCheck() { return getString("last_app_version", null); }
    public void setLastAppVersionCheck(String version) { putString("last_app_version", version); }

    public int getCurrentSkinIdx() { return getInt("current_skin_idx", 0); }
    public void setCurrentSkinIdx(int idx) { putInt("current_skin_idx", idx); }

    public String getOpenSourceListUrl() { return getString("open_source_list_url", ""); }
    public void setOpenSourceListUrl(String url) { putString("open_source_list_url", url); }

    public boolean getSkinDownload() { return prefs().getBoolean("skin_download", false); }
    public void setSkinDownload(boolean value) { prefs().edit().putBoolean("skin_download", value).apply(); }

    // Concert selection: the chosen concert, date, seat and control data.
    public void setConcertAllData(StadiumActivity.ConcertAllData data) {
        // Each field goes into its own key; controlData is taken from getControlDataOrignal and
        // read back into setControlData by getConcertAllData.
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", data.getName());
            obj.put("date", data.getDate());
            obj.put("dateIndex", data.getDateIndex());
            obj.put("zone", data.getZone());
            obj.put("zoneIndex", data.getZoneIndex());
            obj.put("row", data.getRow());
            obj.put("rowIndex", data.getRowIndex());
            obj.put("seat", data.getSeat());
            obj.put("seatIndex", data.getSeatIndex());
            obj.put("controlData", data.getControlDataOrignal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString("concert_all_data", obj.toString());
    }

    public void putExtraConcertAllData(StadiumActivity.ConcertAllData data) {
        setConcertAllData(data);
    }

    /**
     * An empty ConcertAllData when nothing is stored.
     */
    public StadiumActivity.ConcertAllData getConcertAllData() {
        StadiumActivity.ConcertAllData data = new StadiumActivity.ConcertAllData();
        String text = getString("concert_all_data", null);
        // Nothing stored yet: the object is returned as its no-argument constructor made it.
        if (text == null) return data;
        try {
            // If the stored text does not parse, the catch below returns the still-empty object; a
            // missing key yields an empty string or 0 through optString and optInt.
            JSONObject obj = new JSONObject(text);
            data.setName(obj.optString("name"));
            data.setDate(obj.optString("date"));
            data.setDateIndex(obj.optInt("dateIndex"));
            data.setZone(obj.optString("zone"));
            data.setZoneIndex(obj.optInt("zoneIndex"));
            data.setRow(obj.optString("row"));
            data.setRowIndex(obj.optInt("rowIndex"));
            data.setSeat(obj.optString("seat"));
            data.setSeatIndex(obj.optInt("seatIndex"));
            data.setControlData(obj.optString("controlData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    // The date of the stored concert selection (yyyy-MM-dd), empty when none.
    public String getConcertDate() {
        return getConcertAllData().getDate();
    }

    // Checks

    /**
     * The raw battery value as a percentage, limited to 0..100.
     */
    public int getPercentValue(int raw) {
        // Clamps into the range, e.g. 130 gives 100 and -5 gives 0; values already inside pass
        // through unchanged.
        return Math.max(0, Math.min(100, raw));
    }

    /**
     * True when the concert date (yyyy-MM-dd) is already past, i.e. before today.
     */
    public boolean ticketValidData(String dateLabel) {
        // Both sides are midnight, so a concert dated today is not before today() and gives false,
        // while one dated yesterday gives true; a null or unparseable label gives false.
        Date date = parseDate(dateLabel, "yyyy-MM-dd");
        return date != null && date.before(today());
    }

    // The same for the stored concert date.
    public boolean ticketValidData() {
        return ticketValidData(getConcertDate());
    }

    /**
     * True when the barcode starts with a real date (yyyyMMdd) that is today or later.
     */
    public boolean checkPlaceInfoDate(String barcode) {
        if (barcode == null || barcode.length() < 8) return false;
        // Only the first eight characters are read as the date, and the rest of the barcode is not
        // checked here; a date equal to today gives true, since the test is not-before.
        Date date = parseDate(barcode.substring(0, 8), "yyyyMMdd");
        return date != null && !date.before(today());
    }

    /**
     * True when every comma-separated value is 0.
     */
    public boolean isControlDataZero(String controlData) {
        // A null string counts as all zero.
        if (controlData == null) return true;
        // Values are trimmed, so '0, 0,0' counts as all zero; '0,1' stops at the 1 and gives
        // false, and any value that is not an integer also gives false.
        for (String value : controlData.split(",")) {
            try {
                if (Integer.parseInt(value.trim()) != 0) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a network is connected.
     */
    public boolean isNetworkConnected(Context context) {
        // Uses the context passed in, not the stored one.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which gives false.
        return info != null && info.isConnected();
    }

    /**
     * PackageManager.PERMISSION_DENIED (-1) when location is not granted, else PERMISSION_GRANTED.
     */
    public int hasLocationPermissions(Context context) {
        // Only fine location is checked; the result is the PackageManager int constant, so callers
        // compare it with PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_DENIED;
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    // The device language code, e.g. "ko", "en", "ja", "zh".
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Both a null text and any ParseException come back as null, so callers need only a null
     * check.
     */
    private static Date parseDate(String text, String pattern) {
        if (text == null) return null;
        // Locale.US keeps digit parsing independent of the device locale, and non-lenient parsing
        // rejects out-of-range fields such as month 13 or day 32 instead of rolling them into the
        // next month.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date today() {
        // Today at 00:00:00.000 in the default time zone, the same instant a yyyy-MM-dd string
        // parses to, so comparisons work on whole days.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
