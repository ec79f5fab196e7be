/*
 * Shows the square feed from the friend endpoint, reusing RealSquareAdapter with only the API path
 * changed.
 */
package com.taltalor.fragment;

public class SquareUserFragment extends AbsSquareFragment {

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new RealSquareAdapter(this) {
            @Override
            protected String getApi() {
                return "/v1/ask/square/friend";
            }
        };
    }
}
