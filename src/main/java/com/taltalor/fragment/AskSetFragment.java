/*
 * Shows the asks of one ask set. onCreate reads an AskSetData from the host activity's intent. The
 * adapter then requests "/v1/ask/set" with that set's id added to the inherited parameters, and
 * onViewCreated puts the set's title into the custom toolbar title. Both read askSetData, so they
 * rely on onCreate having run first.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.model.AskSetData;

import java.util.Map;

public class AskSetFragment extends AbsSquareFragment {
    protected AskSetData askSetData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry an "askSetData" extra, because _id and title are later read from
        // it without a null check.
        askSetData = (AskSetData) getActivity().getIntent().getSerializableExtra("askSetData");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ask_set;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new RealSquareAdapter(this) {
            @Override
            protected String getApi() {
                return "/v1/ask/set";
            }

            @Override
            protected Map<String, Object> getExtraParams() {
                Map<String, Object> params = super.getExtraParams();
                params.put("askSetId", askSetData._id);
                return params;
            }

        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.back);

        // The toolbar was made the support action bar with its own title hidden, so this text view
        // is the only title shown.
        TextView titleView = (TextView) getView().findViewById(R.id.toolbar_title);
        titleView.setText(askSetData.title);
    }
}
