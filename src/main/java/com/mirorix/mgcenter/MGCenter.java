package com.mirorix.mgcenter;

import android.app.Activity;

/**
 * The game center: keeps the game's callback and activity for its parts, such as MGUpload.
 */
public class MGCenter {

    private static MGCenter instance;

    static MGCallback callback;
    static Activity activity;

    public static MGCenter getInstance(String appId, String appKey, String serverUrl, MGCallback callback,
            Activity activity, String channel, boolean direct) {
        MGCenter.callback = callback;
        MGCenter.activity = activity;
        if (instance == null) {
            instance = new MGCenter();
        }
        return instance;
    }
}
