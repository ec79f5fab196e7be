/*
 * Stand-in for the Umeng push SDK's PushAgent, whose served build lacks the no-arg disable() the
 * app calls. There is no push service: enable() and disable() only set a flag, kept in
 * preferences, that isEnabled() reads (so getInstance may hand out a new agent each time).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public class PushAgent {

    private final SharedPreferences mPreferences;

    private PushAgent(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void enable() {
        mPreferences.edit().putBoolean("enabled", true).apply();
    }

    public void disable() {
        mPreferences.edit().putBoolean("enabled", false).apply();
    }

    public boolean isEnabled() {
        return mPreferences.getBoolean("enabled", false);
    }
}
