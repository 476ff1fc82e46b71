/*
 * Drives BirdActivity under Robolectric through its game WebView and the object registered on it
 * as BirdCallback. The tests call that object as the page would and read the last evaluated script
 * to see what the app sent back. Dialogs are answered through their buttons, and work on other
 * threads is waited for with Hosts.await.
 */
package com.mirorix.bird.dorrevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dorrevik.util.Util;
import com.mirorix.app.bird.BirdCallback;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BirdActivityTest {

    private ActivityController<BirdActivity> controller;
    private BirdActivity activity;
    private WebView game;
    private BirdCallback page;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        controller = Robolectric.buildActivity(BirdActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        game = Hosts.content(activity.getWindow());
        // The object registered under the name BirdCallback, cast to the interface it implements.
        page = (BirdCallback) shadowOf(game).getJavascriptInterface("BirdCallback");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String script() {
        return shadowOf(game).getLastEvaluatedJavascript();
    }

    private void answer(int button) {
        // Clicks one button of the latest alert, then runs what the click posted to the main
        // thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** As the page calls the app: on the WebView's bridge thread. */
    private void fromPage(Runnable call) throws InterruptedException {
        // A fresh thread joined before returning, so the call runs off the main looper as a page's
        // does and has ended when the test goes on.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
    }

    /** The page's login: the SDK's dialog, its form sent with this username. */
    private void login(String username) throws Exception {
        page.snsLogin();
        Hosts.await(() -> ShadowDialog.getLatestDialog() != null);
        WebView dialog = Hosts.content(ShadowDialog.getLatestDialog().getWindow());
        // Sends the login form by following the dialog's URL with the username added.
        Hosts.follow(dialog, shadowOf(dialog).getLastLoadedUrl() + "&username=" + username);
    }

    @Test
    public void startShowsGamePageWithItsBridge() {
        // platform 22 and channel dorrevik come from the activity's settings, appended to its game
        // URL.
        assertEquals("http://server.game.example/?platform=22&channel=dorrevik", shadowOf(game).getLastLoadedUrl());
        assertTrue(page != null);
    }

    @Test
    public void loginHandsTokenToGameThenRefreshesIt() throws Exception {
        login("gamer");
        String token = Util.getValueFromSharedPreferencesSave("dj_prefix_token", activity);
        assertEquals("gameLogin(\"" + token + "\")", script());

        // Clears the last evaluated script, so the wait below sees only what the second login
        // sends.
        game.evaluateJavascript("", null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        page.snsLogin();
        Hosts.await(() -> ("gameLogin(\"" + token + "\")").equals(script()));
        // With a member saved, a second login opens no dialog and sends the same token again.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void payOpensSignedOrderAndListenerGetsAnswer() throws Exception {
        // Called on the test thread; the order name appears as uif in the payment URL.
        page.snsPay("order-7", 6, 60);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView pay = Hosts.content(dialog.getWindow());
        String url = shadowOf(pay).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://zf.d.cn/189pay2/wap2paylist.do?mid=YOUR_MERCHANT_ID&gid=1&sid=1&uif=order-7&"));
        assertTrue(url, url.contains("&verstring="));
        // The page reaching the bakurl with error_code 5 closes the dialog and alerts
        // onDorrevikError:5.
        shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "djpayment://success?error_code=5");
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("onDorrevikError:5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void feedAuthorizesOnceThenPostsAndRewards() throws Exception {
        // An expired token, so the first feed asks to authorize; accepting saves a new token and
        // shows the toast.
        AccessTokenKeeper.keepAccessToken(activity, new Oauth2AccessToken("expired", "-1"));
        page.snsFeed("cover", "title", "content", "http://server.game.example/", "http://files.game.example/1.img", "info", "1");
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(AccessTokenKeeper.readAccessToken(activity).getToken().isEmpty());
        // Posting and feedReward happen off the main thread, so the test waits for the script.
        Hosts.await(() -> "feedReward()".equals(script()));

        game.evaluateJavascript("", null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        page.snsFeed("cover", "title", "content", "http://server.game.example/", "http://files.game.example/1.img", "info", "1");
        Hosts.await(() -> "feedReward()".equals(script()));
        // With the saved token the second feed posts and rewards without a new alert.
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uploadPicksAndHandsPictureUrlToGame() throws Exception {
        page.snsUpload("path", "cover", "sso");
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/1");
        byte[] bytes = {1, 2, 3, 4};
        // The resolver gives these four bytes for the picked URI; receiveResult hands the pick
        // back as RESULT_OK with the URI as data.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Hosts.await(() -> script() != null && script().startsWith("loadImage("));

        // Reads the JSON string between loadImage( and the closing ), undoing the quoting; that
        // URL must return the picture byte for byte.
        String url = (String) new JSONTokener(script().substring("loadImage(".length(), script().length() - 1)).nextValue();
        assertTrue(url, url.startsWith("http://files.game.example/"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertArrayEquals(bytes, conn.getInputStream().readAllBytes());
    }

    @Test
    public void logoutForgetsMember() throws Exception {
        Bundle member = new Bundle();
        // A token saved without any login, which logout must clear anyway.
        member.putString("dj_prefix_token", "never-signed-in");
        Util.sharedPreferencesSave(member, activity);
        fromPage(page::snsLogout);
        assertEquals("", Util.getValueFromSharedPreferencesSave("dj_prefix_token", activity));

        login("leaver");
        fromPage(page::snsLogout);
        assertEquals("", Util.getValueFromSharedPreferencesSave("dj_prefix_token", activity));
        int dialogs = ShadowDialog.getShownDialogs().size();
        page.snsLogin();
        // After logout, a login shows its dialog again instead of reusing a token.
        Hosts.await(() -> ShadowDialog.getShownDialogs().size() == dialogs + 1);
    }

    @Test
    public void backAsksToLeaveAndMenuReachesGame() {
        // Menu sends gameMenu() to the page; back only asks, and the activity finishes on the
        // positive button.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
        assertEquals("gameMenu()", script());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachGameMusic() {
        // No idle is needed: runOnUiThread runs at once when already on the UI thread.
        controller.pause();
        assertEquals("musicPause()", script());
        controller.resume();
        assertEquals("musicResume()", script());
    }
}
