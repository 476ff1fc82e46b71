/*
 * Receives a page dialog's outcome: the page's parameters, a load failure, a service error, or
 * onCannel.
 */
package com.dorrevik.net;

import android.os.Bundle;

import com.dorrevik.error.DialogError;
import com.dorrevik.error.DorrevikError;

public interface DialogListener {

    public void onComplete(Bundle values);

    public void onError(DialogError e);

    public void onDorrevikError(DorrevikError e);

    public void onCannel();
}
