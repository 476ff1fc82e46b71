/*
 * Static helpers: alerts posted to the main looper, and string values kept in the one private
 * dorrevik preferences file. Query strings are built by encodeUrl and read back by parseUrl, md5
 * gives a lowercase hex digest, and openUrl makes a blocking HTTP request whose body it returns as
 * text.
 */
package com.dorrevik.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the Dorrevik SDK: alerts, the saved member, URLs and requests.
 */
public final class Util {

    private static final String PREFERENCES_NAME = "dorrevik";

    /** Shows the message on the main thread, whichever thread asks. */
    public static void alert(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null).show();
            }
        });
    }

    public static void sharedPreferencesSave(Bundle bundle, Context context) {
        // Keys absent from the bundle keep their old values; commit writes synchronously, so a
        // read right after sees the new ones.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        for (String key : bundle.keySet()) {
            editor.putString(key, bundle.getString(key));
        }
        editor.commit();
    }

    public static String getValueFromSharedPreferencesSave(String key, Context context) {
        // null when the key was never saved.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Form encoding turns a space into +, so {a=1, b=x y} gives a=1&b=x+y, in whatever
            // order keySet yields.
            sb.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(params.getString(key)));
        }
        return sb.toString();
    }

    /** The decoded query parameters of a URL such as djconnect://success?token=... */
    public static Bundle parseUrl(String url) {
        Bundle params = new Bundle();
        int start = url.indexOf('?');
        if (start >= 0) {
            for (String pair : url.substring(start + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                params.putString(URLDecoder.decode(kv[0]), kv.length > 1 ? URLDecoder.decode(kv[1]) : "");
            }
        }
        return params;
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // %032x pads the positive BigInteger to 32 hex digits, keeping the leading zeros a
            // digest can start with.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
        boolean get = "get".equalsIgnoreCase(method);
        // GET puts the parameters in the URL; any other method sends them form-encoded in the
        // request body.
        HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + encodeUrl(params) : url).openConnection();
        if (!get) {
            conn.setRequestMethod(method.toUpperCase());
            conn.setDoOutput(true);
            conn.getOutputStream().write(encodeUrl(params).getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1; the whole body is held in memory, then decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the class name alone, such as com.dorrevik.net.DjService, among the services
        // the manager lists.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
