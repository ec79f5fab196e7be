package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.MessageLikeFragment;

/**
 * Likes received on my answers, shown by MessageLikeFragment. Takes no extras.
 */
public class MessageLikeActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), MessageLikeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new MessageLikeFragment()).commit();
        }
    }
}
