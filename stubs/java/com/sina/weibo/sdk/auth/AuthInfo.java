/*
 * Stand-in for the Sina Weibo SDK's AuthInfo, which no registry serves: the app key, redirect URL
 * and scope of an authorisation, which the stand-in authorisation does not need.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
