package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.AskSetFragment;
import com.taltalor.model.AskSetData;

/**
 * A set of questions, passed as the "askSetData" extra and read by AskSetFragment.
 */
public class AskSetActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment, AskSetData askSetData) {
        Intent intent = new Intent(fragment.getActivity(), AskSetActivity.class);
        intent.putExtra("askSetData", askSetData);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new AskSetFragment()).commit();
        }
    }
}
