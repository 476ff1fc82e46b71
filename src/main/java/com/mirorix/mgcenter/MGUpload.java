/*
 * showDialog keeps the upload target, game and source in static fields and offers an image picker
 * through MGCenter's activity. That activity must pass its onActivityResult on to this class. The
 * chosen content is then sent as the raw body of a request on a new thread, and its status and
 * answer go to MGCenter's callback.
 */
package com.mirorix.mgcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Lets the player pick a picture and uploads it to the game's files host.
 */
public class MGUpload {

    /**
     * Results carrying any other request code are ignored below.
     */
    public static final int REQUEST_PICK = 0x4d47;

    private static String url;
    private static String game;
    private static String from;

    public static void showDialog(String url, String game, String from) {
        MGUpload.url = url;
        MGUpload.game = game;
        MGUpload.from = from;
        new AlertDialog.Builder(MGCenter.activity).setMessage("上传图片")
                .setPositiveButton("选择图片", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        MGCenter.activity.startActivityForResult(intent, REQUEST_PICK);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request or a result without data ends here without calling the
        // callback.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final Uri picture = data.getData();
        // a host alone gets the root path, which a request through a proxy does not add by itself
        final String target = url + (TextUtils.isEmpty(Uri.parse(url).getPath()) ? "/" : "") + "?game=" + URLEncoder.encode(game) + "&from=" + URLEncoder.encode(from);
        new Thread() {
            public void run() {
                // -1 remains when the request fails before a status is read; result then holds the
                // exception's message.
                int status = -1;
                String result;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream out = conn.getOutputStream();
                    copy(MGCenter.activity.getContentResolver().openInputStream(picture), out);
                    out.close();
                    status = conn.getResponseCode();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    // Codes of 400 and up carry their body in the error stream, since
                    // getInputStream throws for them.
                    copy(status < 400 ? conn.getInputStream() : conn.getErrorStream(), answer);
                    result = answer.toString("UTF-8");
                } catch (IOException e) {
                    result = e.getMessage();
                }
                // Called on the upload thread, not the UI thread, once per accepted pick.
                MGCenter.callback.UploadReturn(status, result);
            }
        }.start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        // Only the input is closed; the caller closes the output.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
