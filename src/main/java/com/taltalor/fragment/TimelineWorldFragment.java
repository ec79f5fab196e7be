/*
 * Builds the adapter for a timeline list fed by /v1/timeline/hot, whose header shows a looping,
 * auto-scrolling banner of ask sets, a link to the square, and up to three hot asks. Both header
 * sections come from one request to /v1/ask/square/hot. That request is made when the header
 * holder is created and again on every refresh. The response is parsed into adapter fields, then
 * item 0 is rebound so the header copies the new ask sets into the banner's list and binds the
 * hot-ask cards. The fragment's own options menu opens a create popup.
 */
package com.taltalor.fragment;

import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.google.gson.reflect.TypeToken;
import com.taltalor.AskSetActivity;
import com.taltalor.DailyAskSetActivity;
import com.taltalor.MyApp;
import com.taltalor.OriginalActivity;
import com.taltalor.PopupCreateActivity;
import com.taltalor.R;
import com.taltalor.RecyclingPagerAdapter;
import com.taltalor.SquareWaterActivity;
import com.taltalor.model.AskData;
import com.taltalor.model.AskSetData;
import com.taltalor.util.Http;
import com.taltalor.viewholder.AbsSquareViewHolder;
import com.taltalor.viewholder.MyViewHolder;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A timeline fragment that differs from its base only in the adapter returned below and in
 * handling the create menu item.
 */
public class TimelineWorldFragment extends AbsTimelineFragment {

    @Override
    protected MyRecyclerAdapter getImageSimpleAdapter() {
        // The anonymous adapter keeps the header's data in its own fields, which the header holder
        // and the card holders declared inside it share.
        return new TimelineRecyclerAdapter() {

            // Newly parsed ask sets wait here until the header is next bound; only then are they
            // handed to the banner.
            ArrayList<AskSetData> tempAskSets = new ArrayList<>();
            // The list the banner pager reads for its count and its pages; it is replaced only in
            // the header's onBind, right before the pager is notified.
            ArrayList<AskSetData> askSets = new ArrayList<>();
            // Hot asks in shuffled order; the header cards show indices 0 to 2 when that many
            // exist.
            ArrayList<AskData> hotAsks = new ArrayList<>();

            @Override
            protected String getApi() {
                return "/v1/timeline/hot";
            }

            @Override
            public int getHeaderItemViewType() {
                return R.layout.world_header;
            }

            @Override
            public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
                // Fetching here starts the header's data loading as soon as its holder exists;
                // until the response arrives the lists are empty, so the banner has no pages and
                // the cards are hidden.
                getHotList();
                return new HeaderViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
            }

            @Override
            public boolean refresh() {
                // The header data is fetched again alongside the base refresh, so a refresh also
                // changes the banner and the hot asks.
                getHotList();
                return super.refresh();
            }

            void getHotList() {
                Http.get(MyApp.getHost() + "/v1/ask/square/hot", new Http.Listener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A response that arrives after the fragment has left its activity is
                        // dropped, because the holders need the activity to inflate views and
                        // start screens.
                        if (getActivity() != null) {
                            JSONArray askSetsArray = response.optJSONArray("ask_sets");
                            Type askSetsType = new TypeToken<ArrayList<AskSetData>>() {
                            }.getType();
                            // Each parsed object has init() called before use, here and for the
                            // asks below.
                            tempAskSets =  MyApp.getGson().fromJson(askSetsArray.toString(), askSetsType);
                            for (AskSetData askSetData : tempAskSets) {
                                askSetData.init();
                            }

                            JSONArray asksArray = response.optJSONArray("asks");
                            Type asksType = new TypeToken<ArrayList<AskData>>() {
                            }.getType();
                            hotAsks = MyApp.getGson().fromJson(asksArray.toString(), asksType);
                            for (AskData hotAsk : hotAsks) {
                                hotAsk.init();
                            }
                            // shuffle the hot asks
                            Random rnd = new Random(System.currentTimeMillis());
                            // An in-place Fisher-Yates shuffle: for a list of 3, j=2 swaps the
                            // last item with a random index from 0 to 2, then j=1 swaps index 1
                            // with 0 or 1; a list of 0 or 1 items is left as it is.
                            for (int j = hotAsks.size() - 1; j > 0; j--) {
                                int index = rnd.nextInt(j + 1);
                                Collections.swap(hotAsks, j, index);
                            }
                            // Rebinding position 0, the header, is what moves tempAskSets into
                            // askSets and refreshes the three cards.
                            notifyItemChanged(0);
                        }
                    }

                    // A failed request leaves the previous banner and cards unchanged.
                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                    }
                });
            }

            // Holds the header views and binds them from the enclosing adapter's askSets and
            // hotAsks.
            class HeaderViewHolder extends MyViewHolder {

                AutoScrollViewPager view_pager;
                PagerAdapter pagerAdapter;

                View square;
                View hotAsk0;
                AbsSquareViewHolder hotAskHolder0;
                View hotAsk1;
                AbsSquareViewHolder hotAskHolder1;
                View hotAsk2;
                AbsSquareViewHolder hotAskHolder2;

                AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter;

                public HeaderViewHolder(View view, final AbsEndlessRecyclerFragment.MyRecyclerAdapter adapter) {
                    super(view);
                    this.adapter = adapter;

                    view_pager = (AutoScrollViewPager) view.findViewById(R.id.view_pager);
                    ViewGroup.LayoutParams layoutParams = view_pager.getLayoutParams();
                    // The banner height follows the screen width: a screen 1080 pixels wide gives
                    // 1080 * 618 / 1000 = 667 pixels.
                    layoutParams.height = MyApp.getInstance().getScreenWidth() * 618 / 1000;
                    view_pager.setLayoutParams(layoutParams);

                    pagerAdapter = new RecyclingPagerAdapter() {
                        @Override
                        public int getCount() {
                            // A non-empty list reports Integer.MAX_VALUE pages so the banner can
                            // keep scrolling forward without reaching an end; an empty list gives
                            // no pages at all.
                            return askSets.size() <= 0 ? 0 : Integer.MAX_VALUE;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup container) {
                            if (convertView == null) {
                                // Only fresh pages are inflated and recycled pages are reused, but
                                // the image and the click listener are reset on every call either
                                // way.
                                convertView = getActivity().getLayoutInflater().inflate(R.layout.world_header_ask_set_item, null , false);
                            }

                            // The huge page index wraps onto the real list: with 3 ask sets, page
                            // 7 shows item 7 % 3 = 1.
                            final AskSetData askSet = askSets.get(position % askSets.size());

                            Picasso
                                    .with(MyApp.getInstance())
                                    .load(askSet.titleImage)
                                    .placeholder(R.drawable.image_loading_bg)
                                    .fit()
                                    .centerCrop()
                                    .into((ImageView) convertView.findViewById(R.id.cover));


                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Daily ask sets open their own screen; all others open the
                                    // general ask-set screen.
                                    if (askSet.isDaily) {
                                        DailyAskSetActivity.start(TimelineWorldFragment.this, askSet);
                                    } else {
                                        AskSetActivity.start(TimelineWorldFragment.this, askSet);
                                    }
                                }
                            });
                            return convertView;
                        }
                    };
                    view_pager.setAdapter(pagerAdapter);
                    // The banner advances every 5000 milliseconds and starts as soon as the holder
                    // is built.
                    view_pager.setInterval(5000);
                    view_pager.startAutoScroll();

                    square = view.findViewById(R.id.square);
                    square.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SquareWaterActivity.start(fragment);
                        }
                    });

                    hotAsk0 = view.findViewById(R.id.hotAsk0);
                    // Each card holder binds one fixed index of hotAsks; its click first runs the
                    // base behaviour, then opens the full ask at that same index.
                    hotAskHolder0 = new ViewHolder(hotAsk0, adapter) {
                        @Override
                        public void onClick(int index) {
                            super.onClick(index);
                            OriginalActivity.start(this.adapter.fragment, getItem(0));
                        }
                    };

                    hotAsk1 = view.findViewById(R.id.hotAsk1);
                    hotAskHolder1 = new ViewHolder(hotAsk1, adapter) {
                        @Override
                        public void onClick(int index) {
                            super.onClick(index);
                            OriginalActivity.start(this.adapter.fragment, getItem(1));
                        }
                    };

                    hotAsk2 = view.findViewById(R.id.hotAsk2);
                    hotAskHolder2 = new ViewHolder(hotAsk2, adapter) {
                        @Override
                        public void onClick(int index) {
                            super.onClick(index);
                            OriginalActivity.start(this.adapter.fragment, getItem(2));
                        }
                    };
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);

                    // The swap and the notify happen together, so the pager never reads its count
                    // from one list and its pages from another.
                    askSets = tempAskSets;
                    pagerAdapter.notifyDataSetChanged();

                    // A card is shown only when hotAsks has an item at its index: with 2 hot asks,
                    // cards 0 and 1 bind and card 2 is hidden, so getItem is never called past the
                    // end.
                    if (hotAsks.size() > 0) {
                        visible(hotAsk0);
                        hotAskHolder0.onBind(0);
                    } else {
                        invisible(hotAsk0);
                    }

                    if (hotAsks.size() > 1) {
                        visible(hotAsk1);
                        hotAskHolder1.onBind(1);
                    } else {
                        invisible(hotAsk1);
                    }

                    if (hotAsks.size() > 2) {
                        visible(hotAsk2);
                        hotAskHolder2.onBind(2);
                    } else {
                        invisible(hotAsk2);
                    }
                }
            }

            // Card holder for the header's hot asks; it reads items from hotAsks rather than from
            // the adapter's paged data.
            class ViewHolder extends AbsSquareViewHolder {
                ViewHolder(View view, MyRecyclerAdapter adapter) {
                    super(view, adapter);
                    // Avatar taps are turned off for these cards.
                    asker_avatar.setClickable(false);
                }

                @Override
                public AskData getItem(int index) {
                    return hotAsks.get(index);
                }

                @Override
                public void onBind(int position) {
                    super.onBind(position);

                    AskData item = getItem(position);

                    // Runs of whitespace collapse to single spaces, then one leading and one
                    // trailing space are dropped: a line break, "ab", a tab and "c" becomes " ab
                    // c" and then "ab c".
                    String titleString = item.title.replaceAll("\\s+", " ").replaceAll("^ ", "").replaceAll(" $", "");
                    bindView(title, titleString);
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the create item is handled here; it opens the create popup and consumes the event,
        // and every other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.create:
                PopupCreateActivity.start(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
