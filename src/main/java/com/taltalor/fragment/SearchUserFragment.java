/*
 * Lets the user search for other users: the list stays idle until a query is submitted with the
 * keyboard's search action. queryString is shared state, written by the editor listener and read
 * by the adapter through getExtraParams and isShowReason. A non-empty submission re-enables
 * appending and resets the list so it reloads with the query, while an empty one only stops
 * appending. Tapping a result opens that user's page, and the cancel button or home item finishes
 * the host activity.
 */
package com.taltalor.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.UserData;
import com.taltalor.viewholder.MyViewHolder;

import java.util.Map;

public class SearchUserFragment extends com.taltalor.fragment.AbsEndlessRecyclerFragment {

    /**
     * The last submitted search text. It is null until the first search and is sent only when
     * non-empty.
     */
    String queryString;
    EditText query;

    @Override
    protected int getLayoutId() {
        return R.layout.user_list_search;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        query = (EditText) view.findViewById(R.id.query);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handle = false;
                // Only the IME search action is handled. Other editor actions return false and
                // keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    queryString = textView.getText().toString();
                    if(TextUtils.isEmpty(queryString)){
                        // An empty submission stops appending but does not call reset, so no
                        // further loading happens for it.
                        mAdapter.stopAppending();
                    }else {
                        // Appending is re-enabled before reset() because onViewCreated and empty
                        // searches leave it stopped.
                        mAdapter.restartAppending();
                        reset();
                    }

                    handle = true;
                }
                return handle;
            }
        });

        // Nothing is loaded until a search is submitted
        mAdapter.stopAppending();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        // The home item finishes the activity and is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new MyRecyclerAdapter<UserData>() {

            class ViewHolder extends MyViewHolder {

                public ImageView avatar;
                public TextView nickname;
                public TextView reason;


                ViewHolder(View view) {
                    super(view);

                    avatar = (ImageView) view.findViewById(R.id.avatar);
                    nickname = (TextView) view.findViewById(R.id.nickname);


                    // The whole row is the click target and opens the user page for the item at
                    // the current adapter position.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                                UserActivity.start(SearchUserFragment.this, getItem(getAdapterPosition()));
                            }
                        }
                    });
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);
                    UserData item = getItem(position);

                    bindViewAutoRadius(avatar, item.avatar, R.drawable.avatar_round);
                    bindView(nickname, item.nickname);
                }
            }

            @Override
            protected boolean isEndless() {
                return true;
            }

            @Override
            protected String getDataName() {
                return "用户";
            }

            @Override
            protected String getApi() {
                return "/v1/search/user";
            }

            @Override
            protected String getListKey() {
                return "users";
            }

            @Override
            protected Map<String, Object> getExtraParams() {
                // Builds on the superclass parameters and adds query only for a non-empty search.
                // Submitting "tom" adds query=tom, while a null or empty string adds nothing.
                Map<String, Object> params = super.getExtraParams();
                if (!TextUtils.isEmpty(queryString)) {
                    params.put("query", queryString);
                }
                return params;
            }

            @Override
            public int getDataItemViewType(int pos) {
                return R.layout.user_item_search;
            }

            @Override
            public MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder(getActivity().getLayoutInflater().inflate(viewType, parent, false));
            }


            @Override
            public int getBackgroundColorId() {
                return R.color.white;
            }

            protected boolean isShowReason() {
                // True only while no query is set, that is before the first search or after an
                // empty one.
                return TextUtils.isEmpty(queryString);
            }

        };
    }

}
