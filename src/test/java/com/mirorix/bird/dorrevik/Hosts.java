package com.mirorix.bird.dorrevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import hosts.HostStub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

/** For the tests and the start: the stand-in hosts behind the JVM's proxy, and the page's part. */
public final class Hosts {

    private static int port;

    public static synchronized void start() throws IOException {
        if (port == 0) {
            port = HostStub.start(0).getAddress().getPort();
            // https goes to the stand-in as http; as on a device, not from the main thread
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws IOException {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        throw new NetworkOnMainThreadException();
                    }
                    return new URL("http", url.getHost(), url.getFile()).openConnection();
                }
            });
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The view that a dialog or an activity shows. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T content(Window window) {
        return (T) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Plays the page: requests the URL and hands its redirect to the client. */
    public static void follow(WebView page, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replace("https:", "http:")).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, conn.getHeaderField("Location"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a background thread's work has come back through it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
