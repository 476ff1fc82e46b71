package com.mirorix.mgcenter;

import com.dorrevik.activity.CallbackDorrevikLogin;

/**
 * What the game center tells the game: login (from CallbackDorrevikLogin), payment and upload results.
 */
public interface MGCallback extends CallbackDorrevikLogin {

    public void PayOk();

    public void PayError();

    /** The HTTP status of an upload and the server's answer. */
    public void UploadReturn(int status, String result);
}
