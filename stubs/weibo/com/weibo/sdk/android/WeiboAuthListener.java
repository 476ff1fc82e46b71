/* Stand-in for the microblog SDK, which no registry serves: a sign-in and posting service, not rebuilt. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    public void onComplete(Bundle values);

    public void onError(WeiboDialogError e);

    public void onCancel();

    public void onWeiboException(WeiboException e);
}
