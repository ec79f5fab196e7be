package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.TodoFragment;

/**
 * Questions asked to me and waiting for my answer, shown by TodoFragment. Takes no extras.
 */
public class MessageAskActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), MessageAskActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new TodoFragment()).commit();
        }
    }
}
