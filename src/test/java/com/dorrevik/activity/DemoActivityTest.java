/*
 * Drives DemoActivity under Robolectric by clicking its buttons by position: 0 login, 1 read
 * member, 2 refresh token, 3 logout, 4 payment. It checks the alert each click shows, the values
 * saved under dj_prefix_ keys and the DjService intents. Hosts.start runs before each activity is
 * set up, and answers that come off the main thread are waited for with Hosts.await.
 */
package com.dorrevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrevik.net.DjService;
import com.dorrevik.util.Util;
import com.mirorix.bird.dorrevik.Hosts;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    private Application app;
    private DemoActivity activity;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        app = RuntimeEnvironment.getApplication();
        // Login needs INTERNET; one test later denies it to see the permission alert.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.setupActivity(DemoActivity.class);
    }

    private void click(int button) {
        ((ViewGroup) Hosts.content(activity.getWindow())).getChildAt(button).performClick();
        // Runs what the click posted to the main looper, such as an alert, before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button that asks a host off the main thread; gives the alert of its answer. */
    private String answer(int button) throws Exception {
        // Remembered so the wait ends only when a new alert replaces it, not on one left by an
        // earlier step.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        click(button);
        Hosts.await(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return alert();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String saved(String key) {
        return Util.getValueFromSharedPreferencesSave("dj_prefix_" + key, app);
    }

    /** Signs in through the login dialog with this username; gives the alert. */
    private String login(String username) throws Exception {
        click(0);
        WebView page = Hosts.content(ShadowDialog.getLatestDialog().getWindow());
        // Sends the dialog's form by following its last URL with username added; an empty name
        // gets error 101, as a test expects.
        Hosts.follow(page, shadowOf(page).getLastLoadedUrl() + "&username=" + username);
        return alert();
    }

    @Test
    public void loginDialogSavesMemberAndStartsService() throws Exception {
        String shown = login("ann");
        // The alert reads mid:<mid>, a newline, then token followed directly by the saved token.
        assertEquals("mid:" + saved("mid") + "\ntoken" + saved("token"), shown);
        assertEquals("ann", saved("username"));
        // The app key travels as an extra that DjService reads in onStartCommand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DjService.class.getName(), service.getComponent().getClassName());
        assertEquals("YOUR_APP_KEY", service.getStringExtra("appKey"));

        assertEquals("onDorrevikError:101", login(""));

        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        click(0);
        assertEquals("Application requires permission to access the Internet", alert());
    }

    @Test
    public void readMemberInfo() throws Exception {
        login("bob");
        click(1);
        assertEquals("get from share preference info: mid=" + saved("mid") + "  username:bob", alert());
    }

    @Test
    public void refreshTokenSavesMemberOrShowsError() throws Exception {
        login("cat");
        // A successful refresh saves the member again, now with level 1.
        assertEquals("referesh token ok", answer(2));
        assertEquals("1", saved("level"));

        Bundle bad = new Bundle();
        bad.putString("dj_prefix_token", "bad");
        // Only the token is replaced, so the next refresh sends bad and gets invalid token back.
        Util.sharedPreferencesSave(bad, app);
        assertEquals("onError:invalid token", answer(2));
    }

    @Test
    public void logoutClearsMemberAndStopsService() throws Exception {
        login("dan");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DjService.class);
        // Lists DjService as running, so the logout step sees it and stops it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals("logout ok", answer(3));
        Intent[] stopped = {null};
        // The stop can come after the alert; the array lets the lambda keep the first stopped
        // intent it finds.
        Hosts.await(() -> stopped[0] != null || (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        // Logout stores an empty token; a removed key would read as null here.
        assertEquals("", saved("token"));
        assertEquals(DjService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void paymentShowsSignedPageAndItsAnswer() throws Exception {
        click(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = Hosts.content(dialog.getWindow());
        String url = shadowOf(page).getLastLoadedUrl();
        // Rebuilds the signature: the order fields and the page's own timestamp in this order,
        // merchantkey last, hashed by Util.md5, must match the URL's trailing verstring.
        String md5 = Util.md5("mid=12&gid=1&sid=1&uif=demo-user&utp=0&eif=eif&bakurl=djpayment://success&timestamp="
                + url.split("timestamp=")[1].split("&")[0] + "&merchantkey=YOUR_MERCHANT_KEY");
        assertTrue(url, url.startsWith("http://zf.d.cn/189pay2/wap2paylist.do?mid=12&gid=1&sid=1&uif=demo-user&utp=0"));
        assertTrue(url, url.endsWith("&verstring=" + md5));
        // Following the page's URL brings back its answer at the bakurl; the listener shows it and
        // the dialog closes.
        Hosts.follow(page, url);
        assertTrue(alert(), alert().startsWith("DjPayDialog onComplete query:"));
        assertTrue(alert(), alert().contains("status=unpaid") && alert().contains("uif=demo-user"));
        assertFalse(dialog.isShowing());

        click(4);
        page = Hosts.content(ShadowDialog.getLatestDialog().getWindow());
        // Calls the client's error hook as a failed host lookup would, then idles so the alert
        // appears.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:host lookup", alert());
    }

    @Test
    public void serviceRefreshesMemberOnItsTimer() throws Exception {
        login("eve");
        assertEquals("", saved("level"));
        Intent intent = new Intent(app, DjService.class).putExtra("appId", "YOUR_APP_ID").putExtra("appKey", "YOUR_APP_KEY");
        // The first refresh runs on the service's timer thread at once; destroy cancels that
        // timer.
        ServiceController<DjService> service = Robolectric.buildService(DjService.class, intent).create().startCommand(0, 1);
        Hosts.await(() -> "1".equals(saved("level")));
        service.destroy();
    }
}
