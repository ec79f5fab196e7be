/*
 * Stand-in for the Umeng online-config SDK's UmengOnlineConfigureListener, which no registry
 * serves: told when new online parameters arrive (never, with the stand-in agent).
 */
package com.umeng.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {

    void onDataReceived(JSONObject data);
}
