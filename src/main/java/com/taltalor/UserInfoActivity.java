/*
 * Opens a user's details screen from a fragment, carrying the user in the intent. UserInfoFragment
 * is added to the content view only on first creation; after a recreation the restored fragment is
 * reused instead of a second one being stacked on top.
 */
package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.UserInfoFragment;
import com.taltalor.model.UserData;

/**
 * A user's details. UserInfoFragment reads the user from the "userData" extra, not "user".
 */
public class UserInfoActivity extends BaseSwipeBackActivity {
    public static void start(Fragment fragment, UserData user) {
        Intent intent = new Intent(fragment.getActivity(), UserInfoActivity.class);
        intent.putExtra("userData", user);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new UserInfoFragment()).commit();
        }
    }
}
