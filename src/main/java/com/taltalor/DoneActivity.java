package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.DoneFragment;
import com.taltalor.model.UserData;

/**
 * The questions a user has answered, passed as the "user" extra and read by DoneFragment.
 */
public class DoneActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment, UserData user) {
        Intent intent = new Intent(fragment.getActivity(), DoneActivity.class);
        intent.putExtra("user", user);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new DoneFragment()).commit();
        }
    }
}
