package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.MessageCommentFragment;

/**
 * Comments on my answers and replies to my comments, shown by MessageCommentFragment. Takes no extras.
 */
public class MessageCommentActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), MessageCommentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new MessageCommentFragment()).commit();
        }
    }
}
