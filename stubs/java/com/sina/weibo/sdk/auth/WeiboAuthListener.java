/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener, which no registry serves: the outcome of an
 * authorisation; onComplete gets the token values in a Bundle.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
