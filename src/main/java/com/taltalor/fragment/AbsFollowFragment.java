/*
 * Fragment base whose subclasses reload their content, through refresh, every time it resumes.
 */
package com.taltalor.fragment;

import android.app.Fragment;

public abstract class AbsFollowFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public abstract void refresh();
}
