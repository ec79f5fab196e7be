/*
 * Shows a paged list of asks from the square endpoint, one main_square_item row each, separated by
 * a 56dp divider drawable. Row clicks pass from the view holder to the adapter's onClick, and
 * RealSquareAdapter stores the clicked ask in the fragment. When a screen returns request code 0
 * with result code 1, that stored ask's relay count is updated from the "count" extra and only its
 * row is redrawn.
 */
package com.taltalor.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.taltalor.R;
import com.taltalor.model.AskData;
import com.taltalor.viewholder.AbsSquareViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

public class AbsSquareFragment extends AbsEndlessRecyclerFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.main_todo_square;
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        squareAdapter = new RealSquareAdapter(this);
        return squareAdapter;
    }

    SquareAdapter squareAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0 && resultCode == 1 && mItem != null) {
                // Falls back to the current relay count when the extra is absent.
                mItem.relayCount = data.getIntExtra("count", mItem.relayCount);
                // The row position is the item's index in the data list plus the header rows; e.g.
                // index 3 with one header redraws row 4.
                mAdapter.notifyItemChanged(mAdapter.mData.indexOf(mItem)+mAdapter.getHeaderCount());
            }
    }

    /**
     * Last ask clicked, set by RealSquareAdapter; while it is null the result handler does
     * nothing.
     */
    private AskData mItem;


    public static class RealSquareAdapter extends SquareAdapter {
        public RealSquareAdapter(AbsSquareFragment fragment){
            this.fragment = fragment;
        }
        public void onClick(int index) {
            super.onClick(index);
            // Remembers the clicked ask so onActivityResult can update it when the opened screen
            // returns.
            fragment.mItem = getItem(index);
        }
        AbsSquareFragment fragment;
    }


    public static class SquareAdapter extends AbsEndlessRecyclerFragment.MyRecyclerAdapter<AskData> {
        @Override
        protected RecyclerView.ItemDecoration getItemDecoration() {
            return new HorizontalDividerItemDecoration.Builder(fragment.getActivity()).drawable(R.drawable.list_divider_56dp).build();
        }

        @Override
        public int getBackgroundColorId() {
            return R.color.white;
        }

        @Override
        protected String getListKey() {
            return "asks";
        }

        @Override
        protected String getDataName() {
            return "问题";
        }

        @Override
        protected String getApi() {
            return "/v1/ask/square";
        }

        public static class ViewHolder extends AbsSquareViewHolder {
            SquareAdapter adapter;
            ViewHolder(View view,SquareAdapter adapter){
                super(view,adapter);
                this.adapter = adapter;
            }
            public void onClick(int index) {
                super.onClick(index);
                // Passes the click on to the adapter, where RealSquareAdapter records the item.
                adapter.onClick(index);
            }

            @Override
            public AskData getItem(int index) {
                return adapter.getItem(index);
            }
        }


        public SquareAdapter() {
        }




        public int getDataItemViewType(int position) {
            // The layout resource id doubles as the view type, and onCreateDataViewHolder inflates
            // that id directly.
            return R.layout.main_square_item;
        }

        @Override
        public MyViewHolder onCreateDataViewHolder(ViewGroup parent, final int viewType) {
            return new SquareAdapter.ViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false),this);
        }

        /**
         * Does nothing here; RealSquareAdapter overrides it to react to a row click.
         */
        public void onClick(int index){

        }
    }


}
