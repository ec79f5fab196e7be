/*
 * Shows the notification settings layout on top of BaseSwipeBackActivity, with no logic of its
 * own.
 */
package com.taltalor;

import android.os.Bundle;

public class SettingsActivity_notification extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notification);
    }

}
