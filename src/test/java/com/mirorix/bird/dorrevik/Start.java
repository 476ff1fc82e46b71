package com.mirorix.bird.dorrevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.dorrevik.activity.DemoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (mvn -q test -Dtest=Start#bird or Start#demo): runs an activity under Robolectric, prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Before
    public void host() throws Exception {
        Hosts.start();
        // Done in the @Before step, so the permission is already granted when each test builds its
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void bird() {
        WebView game = Hosts.content(Robolectric.setupActivity(BirdActivity.class).getWindow());
        System.out.println("game page: " + shadowOf(game).getLastLoadedUrl());
        // Prints true only if the activity registered a JavaScript interface named BirdCallback on
        // this WebView.
        System.out.println("page bridge BirdCallback: " + (shadowOf(game).getJavascriptInterface("BirdCallback") != null));
    }

    @Test
    public void demo() {
        ViewGroup buttons = Hosts.content(Robolectric.setupActivity(DemoActivity.class).getWindow());
        // Each child is cast to Button, so any other kind of view in the demo's layout makes this
        // test fail with a ClassCastException.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("button: " + ((Button) buttons.getChildAt(i)).getText());
        }
    }
}
