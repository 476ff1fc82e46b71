/* Stand-in for the microblog SDK, which no registry serves: a sign-in and posting service, not rebuilt. */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {

    private final Oauth2AccessToken token;

    public StatusesAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /** Posts a status with a picture URL, off the UI thread: the posted status as JSON, or an error for a bad token. */
    public void uploadUrlText(final String status, final String url, String lat, String lon, final RequestListener listener) {
        new Thread() {
            public void run() {
                if (token.isSessionValid()) {
                    listener.onComplete("{\"text\":" + JSONObject.quote(status) + ",\"original_pic\":" + JSONObject.quote(url) + "}");
                } else {
                    listener.onError(new WeiboException("expired_token"));
                }
            }
        }.start();
    }
}
