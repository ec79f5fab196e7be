/*
 * Shows a fixed layout and takes no extras. start uses plain startActivity from a fragment, so the
 * caller gets no result when this screen closes.
 */
package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Static page explaining how "关注度" grows, falls and is reset.
 */
public class RelationshipRuleActivity extends BaseSwipeBackActivity {

    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), RelationshipRuleActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relationship_rule);
    }
}
