/*
 * Shows one WebView with JavaScript on, built in the constructor so that setWebViewClient can be
 * called before show(); onCreate drops the title and makes the WebView the whole content.
 */
package com.dorrevik.net;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog that shows a Dorrevik page; its client follows what the page does.
 */
public class DjDialog extends Dialog {

    private final String url;
    private final WebView webView;

    public DjDialog(Context context, String url) {
        super(context);
        this.url = url;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(webView);
        // Loading waits until onCreate, that is until show(), so a client set beforehand handles
        // the page's first navigation.
        webView.loadUrl(url);
    }
}
