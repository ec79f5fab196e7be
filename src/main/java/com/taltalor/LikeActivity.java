package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.LikeFragment;
import com.taltalor.model.AskData;

/**
 * The users who liked an answer, passed as the "askData" extra and read by LikeFragment.
 */
public class LikeActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment, AskData askData) {
        Intent intent = new Intent(fragment.getActivity(), LikeActivity.class);
        intent.putExtra("askData", askData);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new LikeFragment()).commit();
        }
    }
}
