package com.gallavik.seventeen2.Helper;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Files in the app's files directory: saved JSON versions and downloads.
 */
public class DownloadHelper {

    private static DownloadHelper mInstance;

    private Context mContext;

    private DownloadHelper() {
    }

    // A null context keeps the context given earlier.
    public static synchronized DownloadHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadHelper();
        }
        if (context != null) {
            mInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return mInstance;
    }

    private File localFile(String name) {
        return new File(mContext.getFilesDir(), name);
    }

    /**
     * The JSON object saved under that name, or null when there is none or it does not parse.
     */
    public JSONObject loadLocalVersion(String name) {
        File file = localFile(name);
        if (!file.exists()) return null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                return new JSONObject(new String(readAll(in), "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void writeFile(byte[] data, String name) throws IOException {
        OutputStream out = new FileOutputStream(localFile(name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public void removeLocalVersion(String name) {
        localFile(name).delete();
    }

    /**
     * Downloads the URL into the files directory under that name. Blocks; throws on failure, and
     * then leaves an older file of that name as it was.
     */
    public void doDownload(String url, String name) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            byte[] data;
            try {
                data = readAll(in);
            } finally {
                in.close();
            }
            writeFile(data, name);
        } finally {
            conn.disconnect();
        }
    }

    // The whole stream; the caller closes it.
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
