/* Stand-in for the microblog SDK, which no registry serves: a sign-in and posting service, not rebuilt. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
