/*
 * Stand-in for the Umeng push SDK's PushAgent, whose served build lacks the no-arg disable() the
 * app calls (Logout). There is no push service here, so disable() has nothing to turn off.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    public static PushAgent getInstance(Context context) {
        return new PushAgent();
    }

    public void disable() {
    }
}
