/*
 * Keeps one activity, game WebView and callback in static fields. init must run before
 * initWebview, which adds a Bridge and makes the WebView the activity's content; gameReLoad then
 * loads the game. The page calls the app through the Bridge's annotated methods, and the app calls
 * page functions by name through call, which runs the script on the UI thread.
 */
package com.mirorix.app.bird;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The game shell: shows the game page in a WebView, hands the page's calls to the callback and calls the page back.
 */
public class AppBird {

    /**
     * token is passed to the page by gameLogin and stays null until something assigns it.
     */
    public static String channel;
    public static String token;

    private static Activity activity;
    private static int platform;
    private static String gameurl;
    private static BirdCallback callback;
    private static WebView webView;

    public static void init(Activity activity, int platform, String channel, String gameurl, BirdCallback callback) {
        AppBird.activity = activity;
        AppBird.platform = platform;
        AppBird.channel = channel;
        AppBird.gameurl = gameurl;
        AppBird.callback = callback;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void initWebview() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Script sees this as BirdCallback, e.g. BirdCallback.snsLogin(); an added object appears
        // only in pages loaded afterwards, so gameReLoad must follow.
        webView.addJavascriptInterface(new Bridge(callback), "BirdCallback");
        activity.setContentView(webView);
    }

    public static void gameReLoad() {
        webView.loadUrl(gameurl + "?platform=" + platform + "&channel=" + URLEncoder.encode(channel));
    }

    public static void gameLogin() {
        // The token goes as a quoted string, e.g. gameLogin("abc"); a null token gives
        // gameLogin().
        call("gameLogin", token);
    }

    public static void loadImage(String url) {
        call("loadImage", url);
    }

    public static void feedReward() {
        call("feedReward", null);
    }

    public static void gameMenu() {
        call("gameMenu", null);
    }

    public static void musicPause() {
        call("musicPause", null);
    }

    public static void musicResume() {
        call("musicResume", null);
    }

    /**
     * Only the positive button finishes the activity; the negative one just closes the dialog.
     */
    public static void gameExit() {
        new AlertDialog.Builder(activity).setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static boolean isWap() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // True only when the active network's extra info contains wap in any case; false with no
        // active network or no extra info.
        return info != null && info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().contains("wap");
    }

    /** Runs the page's script function, with its argument where it has one, on the UI thread. */
    private static void call(final String function, final String arg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // evaluateJavascript must run on the UI thread. JSONObject.quote escapes quotes
                // and backslashes, so the argument stays one string literal. Without an argument
                // the call is e.g. musicPause(). Nothing waits for the script, and its result is
                // dropped.
                webView.evaluateJavascript(function + "(" + (arg == null ? "" : JSONObject.quote(arg)) + ")", null);
            }
        });
    }

    /** The callback as the page sees it: only annotated methods can be called from the page. */
    private static class Bridge implements BirdCallback {

        private final BirdCallback callback;

        Bridge(BirdCallback callback) {
            this.callback = callback;
        }

        /**
         * Each method forwards its arguments unchanged to the app's callback, still on the bridge
         * thread, so callback code that touches views must move to the UI thread itself.
         */
        @JavascriptInterface
        public void snsReg() {
            callback.snsReg();
        }

        @JavascriptInterface
        public void snsLogin() {
            callback.snsLogin();
        }

        @JavascriptInterface
        public void snsPay(String order, double price, long gold) {
            callback.snsPay(order, price, gold);
        }

        @JavascriptInterface
        public void snsVersion() {
            callback.snsVersion();
        }

        @JavascriptInterface
        public void snsNotify(String title, String text) {
            callback.snsNotify(title, text);
        }

        @JavascriptInterface
        public void snsFeed(String cover, String title, String content, String url, String type, String info, String tijiao) {
            callback.snsFeed(cover, title, content, url, type, info, tijiao);
        }

        @JavascriptInterface
        public void snsUpload(String path, String cover, String from) {
            callback.snsUpload(path, cover, from);
        }

        @JavascriptInterface
        public void snsDownload(String url) {
            callback.snsDownload(url);
        }

        @JavascriptInterface
        public void snsExit() {
            callback.snsExit();
        }

        @JavascriptInterface
        public void snsLogout() {
            callback.snsLogout();
        }

        @JavascriptInterface
        public void snsHome() {
            callback.snsHome();
        }

        @JavascriptInterface
        public void snsReload() {
            callback.snsReload();
        }

        @JavascriptInterface
        public void snsPrefecture() {
            callback.snsPrefecture();
        }
    }
}
