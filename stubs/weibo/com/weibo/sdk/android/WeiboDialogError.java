/* Stand-in for the microblog SDK, which no registry serves: a sign-in and posting service, not rebuilt. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {

    public WeiboDialogError(String message) {
        super(message);
    }
}
