/*
 * Shows the user's own profile layout. Callers open it through start, so the result returns to
 * their fragment.
 */
package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class SelfInfoActivity extends BaseSwipeBackActivity {

    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), SelfInfoActivity.class);
        // The request code is the ordinal of SELF_INFO, so reordering RequestCode changes it.
        fragment.startActivityForResult(intent, RequestCode.SELF_INFO.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.self_info_activity);
    }
}
