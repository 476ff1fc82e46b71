/*
 * Opens a DjDialog on the url followed by the listener's query for the order, then handles every
 * navigation itself. A URL beginning with the order's bakurl ends the payment: it is parsed into
 * one listener call and the dialog closes. Any other URL loads in the same WebView.
 */
package com.dorrevik.net.payment;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;
import com.dorrevik.net.DjDialog;
import com.dorrevik.to.DorrevikPaymentTO;
import com.dorrevik.util.Util;

/**
 * Shows the payment page for an order; the page's answer at the order's bakurl goes to the listener.
 */
public class DorrevikPayment {

    public void dialog(Context context, String url, final DorrevikPaymentTO paymentTO, final PaymentListener listener) {
        final DjDialog dialog = new DjDialog(context, url + "?" + listener.onQueryStringCreate(paymentTO));
        dialog.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(paymentTO.bakurl)) {
                    Bundle values = Util.parseUrl(url);
                    String error = values.getString("error_code");
                    if (error == null) {
                        listener.onComplete(values);
                    } else {
                        listener.onDorrevikError(new DorrevikError(error));
                    }
                    dialog.dismiss();
                } else {
                    view.loadUrl(url);
                }
                // true in both branches: the client loads other URLs itself, and the bakurl is
                // never loaded.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onError(new DialogError(description, errorCode, failingUrl));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
