/*
 * Receives a service call's outcome: returned values, a failure, or an error the service answered.
 */
package com.dorrevik.net;

import android.os.Bundle;

import com.dorrevik.error.DorrevikError;

public interface ServiceListener {

    public void onComplete(Bundle values);

    public void onError(Error e);

    public void onDorrevikError(DorrevikError e);
}
