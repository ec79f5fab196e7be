/*
 * Stand-in for the Umeng online-config SDK's OnlineConfigAgent, which no registry serves. There is
 * no config service: no data ever arrives, so the listener is never called, and every parameter
 * reads as "". The app's own host settings therefore stand.
 */
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static final OnlineConfigAgent sInstance = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return sInstance;
    }

    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
    }

    public void updateOnlineConfig(Context context) {
    }

    public String getConfigParams(Context context, String key) {
        return "";
    }
}
