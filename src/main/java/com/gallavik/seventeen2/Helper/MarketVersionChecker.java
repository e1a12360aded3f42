package com.gallavik.seventeen2.Helper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's version from its store page.
 */
public class MarketVersionChecker {

    // The first dotted number after the page's "softwareVersion" mark.
    private static final Pattern VERSION = Pattern.compile("softwareVersion[^0-9]{0,100}?(\\d+(?:\\.\\d+)+)");

    /**
     * The version shown on the store page at that URL, or null when the page can't be read or
     * shows none. Blocks: callers run it off the UI thread.
     */
    public static String getMarketVersion(String storeUrl) {
        if (storeUrl == null || storeUrl.length() == 0) return null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(storeUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = conn.getInputStream();
                String page = new String(DownloadHelper.readAll(in), "UTF-8");
                in.close();
                Matcher m = VERSION.matcher(page);
                return m.find() ? m.group(1) : null;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
