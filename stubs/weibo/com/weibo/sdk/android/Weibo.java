/* Stand-in for the microblog SDK, which no registry serves: a sign-in and posting service, not rebuilt. */
package com.weibo.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.UUID;

public class Weibo {

    public static Weibo getInstance(String appKey, String redirectUrl) {
        return new Weibo();
    }

    /** Asks the player to allow posting; gives the listener a fresh token for a day, or the cancel. */
    public void authorize(Context context, final WeiboAuthListener listener) {
        new AlertDialog.Builder(context).setMessage("Allow this app to post for you?")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle values = new Bundle();
                        values.putString("access_token", UUID.randomUUID().toString());
                        values.putString("expires_in", "86400");
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                }).show();
    }
}
