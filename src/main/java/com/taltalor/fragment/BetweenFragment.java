/*
 * A DoneFragment whose list is loaded from "/v1/user/asks_done_between" instead; everything else
 * comes from DoneFragment and DoneAdapter.
 */
package com.taltalor.fragment;

public class BetweenFragment extends DoneFragment {

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new DoneAdapter(this) {
            @Override
            protected String getApi() {
                return "/v1/user/asks_done_between";
            }
        };
    }
}
