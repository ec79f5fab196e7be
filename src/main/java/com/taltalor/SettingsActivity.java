/*
 * Shows the settings layout on top of BaseSwipeBackActivity, with no logic of its own.
 */
package com.taltalor;

import android.os.Bundle;

public class SettingsActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
    }

}
