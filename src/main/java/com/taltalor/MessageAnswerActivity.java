package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.MessageAnswerFragment;

/**
 * Answers to my questions, shown by MessageAnswerFragment. Takes no extras.
 */
public class MessageAnswerActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), MessageAnswerActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new MessageAnswerFragment()).commit();
        }
    }
}
