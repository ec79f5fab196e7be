package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.taltalor.fragment.OriginalFragment;
import com.taltalor.model.AskData;

/**
 * One question with its answers, passed as the "item" extra and read by OriginalFragment.
 */
public class OriginalActivity extends BaseSwipeBackActivity {
    /**
     * Request code 0: OriginalFragment sets result 1 with the relay "count", which AbsSquareFragment reads.
     */
    public static void start(Fragment fragment, AskData item) {
        Intent intent = new Intent(fragment.getActivity(), OriginalActivity.class);
        intent.putExtra("item", item);
        fragment.startActivityForResult(intent, 0);
    }

    public static void start(Activity activity, AskData item) {
        Intent intent = new Intent(activity, OriginalActivity.class);
        intent.putExtra("item", item);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new OriginalFragment()).commit();
        }
    }
}
