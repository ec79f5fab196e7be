/*
 * Shows the square feed with a header carousel of hot ask sets above the items RealSquareAdapter
 * loads. The adapter fetches the hot list when the header holder is created and on every refresh,
 * parses it into tempAskSets, then rebinds item 0; the header's onBind copies tempAskSets into
 * askSets, the list the carousel reads. The carousel pages through askSets endlessly, auto-scrolls
 * every five seconds and opens a daily or regular ask set screen on tap. A create menu item starts
 * PopupCreateActivity, and a matching activity result refreshes the feed.
 */
package com.taltalor.fragment;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltalor.AskSetActivity;
import com.taltalor.DailyAskSetActivity;
import com.taltalor.MyApp;
import com.taltalor.PopupCreateActivity;
import com.taltalor.R;
import com.taltalor.RecyclingPagerAdapter;
import com.taltalor.model.AskSetData;
import com.taltalor.util.Http;
import com.taltalor.viewholder.MyViewHolder;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareFragment extends AbsSquareFragment {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.create:
                PopupCreateActivity.start(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with result code 1 reloads the feed; other results go no further
        // than the superclass.
        if (requestCode == 1 && resultCode == 1) {
            refresh();
        }
    }

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        return new RealSquareAdapter(this) {

            // Holds the latest parsed hot list until the header's onBind publishes it to askSets,
            // so the pager's list changes only during a bind.
            ArrayList<AskSetData> tempAskSets = new ArrayList<>();
            ArrayList<AskSetData> askSets = new ArrayList<>();

            @Override
            public int getHeaderItemViewType() {
                // The layout id doubles as the header's view type, so onCreateHeaderViewHolder
                // inflates viewType directly.
                return R.layout.square_header;
            }

            @Override
            public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
                // Fetching here loads the hot list the first time the header appears, before any
                // refresh.
                getHotList();
                return new HeaderViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
            }

            @Override
            public boolean refresh() {
                getHotList();
                return super.refresh();
            }

            void getHotList() {
                Http.get(MyApp.getHost() + "/v1/ask/square/hot", new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response can arrive after the fragment has detached, when
                        // getActivity() is null; the result is then dropped.
                        if (getActivity() != null) {
                            JSONArray jsonArray = response.optJSONArray("ask_sets");
                            Type type = new TypeToken<ArrayList<AskSetData>>() {
                            }.getType();
                            Gson gson = MyApp.getGson();
                            tempAskSets = gson.fromJson(jsonArray.toString(), type);
                            for (AskSetData data : tempAskSets) {
                                data.init();
                            }
                            // Rebinding item 0 runs the header's onBind, which swaps in the new
                            // list.
                            notifyItemChanged(0);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {

                    }
                });
            }

            class HeaderViewHolder extends MyViewHolder {
                MyRecyclerAdapter adapter;
                AutoScrollViewPager view_pager;
                PagerAdapter pagerAdapter;

                public HeaderViewHolder(View view, MyRecyclerAdapter adapter) {
                    super(view);
                    this.adapter = adapter;

                    view_pager = (AutoScrollViewPager) view.findViewById(R.id.view_pager);
                    ViewGroup.LayoutParams layoutParams = view_pager.getLayoutParams();
                    // Multiplying before dividing keeps integer precision: a 1080-pixel-wide
                    // screen gives 1080 * 618 / 1000 = 667 pixels.
                    layoutParams.height = MyApp.getInstance().getScreenWidth() * 618 / 1000;// height about 0.618 of the screen width
                    view_pager.setLayoutParams(layoutParams);

                    pagerAdapter = new RecyclingPagerAdapter() {
                        @Override
                        public int getCount() {
                            // A non-empty list reports Integer.MAX_VALUE pages so swiping never
                            // reaches an end; an empty list reports 0, which also keeps getView
                            // from taking a modulo by zero.
                            return askSets.size() <= 0 ? 0 : Integer.MAX_VALUE;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup container) {
                            if (convertView == null) {
                                convertView = getActivity().getLayoutInflater().inflate(R.layout.world_header_ask_set_item, null, false);
                            }
                            // The page position wraps onto the list: with 3 ask sets, position 7
                            // shows index 7 % 3 = 1.
                            final AskSetData askSetData = askSets.get(position % askSets.size());
                            Picasso.with(MyApp.getInstance())
                                    .load(askSetData.titleImage)
                                    .placeholder(R.drawable.image_loading_bg)
                                    .fit()
                                    .centerCrop()
                                    .into(((ImageView) convertView.findViewById(R.id.cover)));
                            // A new listener is set on every bind so a recycled view opens the ask
                            // set it now shows.
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (askSetData.isDaily) {
                                        DailyAskSetActivity.start(SquareFragment.this, askSetData);
                                    } else {
                                        AskSetActivity.start(SquareFragment.this, askSetData);
                                    }
                                }
                            });
                            return convertView;
                        }
                    };
                    view_pager.setAdapter(pagerAdapter);
                    // The interval is in milliseconds, so pages advance every five seconds.
                    view_pager.setInterval(5000);
                    view_pager.startAutoScroll();
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);
                    // Publishing the fetched list and notifying the pager together keeps askSets
                    // and the pager's count in step.
                    askSets = tempAskSets;
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        };
    }
}
