/*
 * Empty subclass of the platform Fragment; it adds no fields, methods or behaviour.
 */
package com.taltalor.fragment;

import android.app.Fragment;

public class FollowingFragment extends Fragment {
}
