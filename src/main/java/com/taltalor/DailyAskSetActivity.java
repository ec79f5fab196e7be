package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.DailyAskSetFragment;
import com.taltalor.model.AskSetData;

/**
 * The daily question set, passed as the "askSetData" extra and read by DailyAskSetFragment.
 */
public class DailyAskSetActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment, AskSetData askSetData) {
        Intent intent = new Intent(fragment.getActivity(), DailyAskSetActivity.class);
        intent.putExtra("askSetData", askSetData);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new DailyAskSetFragment()).commit();
        }
    }
}
