/*
 * Stand-in for the Umeng social SDK's WBShareCallBackActivity, which no registry serves: the
 * activity Weibo returns to after a share. The share stand-in never leaves the app, so there is no
 * result to hand back and the activity closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
