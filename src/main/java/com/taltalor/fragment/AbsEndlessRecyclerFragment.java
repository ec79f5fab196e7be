/*
 * Base fragment for paged lists. It inflates a RecyclerView, with an optional SwipeRefreshLayout,
 * and installs the adapter that the subclass returns from getImageSimpleAdapter. The nested
 * MyRecyclerAdapter loads pages from MyApp.getHost() plus getApi(). It appends older pages at the
 * bottom using the last item's cursor, and pulls newer items in at the top using the first item's
 * cursor with is_up set. Each response array under getListKey() is parsed by Gson into the element
 * class taken from the subclass's generic argument. Load results are kept in flags that decide
 * whether the last row shows the superclass's pending view, a reload button, a show-more button,
 * or an end-of-list or empty view.
 */
package com.taltalor.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalor.EndlessRecyclerAdapter;
import com.taltalor.MainActivity;
import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.model.EndlessData;
import com.taltalor.util.Http;
import com.taltalor.viewholder.MyViewHolder;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主要就是设置各种adapter，上拉下滑方法
 */
public abstract class AbsEndlessRecyclerFragment extends Fragment {
    public RecyclerView mListView;
    public MyRecyclerAdapter mAdapter;
    /**
     * Kept so refresh can scroll to the top, and can smooth-scroll to the first data row after new
     * items arrive.
     */
    protected RecyclerView.LayoutManager mLinearLayoutManager;
    /**
     * May be null when the layout has no swipe_refresh view, so every use checks for null first.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected int getLayoutId() {
        return R.layout.list;
    }

    /**
     * The retained instance survives configuration changes, but onViewCreated still builds a new
     * adapter for each new view.
     */
    public AbsEndlessRecyclerFragment() {
        setRetainInstance(true);
    }

    public int getPrimaryColorId() {
        return R.color.concrete;
    }

    public int getPrimaryColor(){
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected RecyclerView.LayoutManager getLinearLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (RecyclerView) view.findViewById(R.id.main_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mLinearLayoutManager = getLinearLayoutManager();
        RecyclerView.ItemAnimator itemAnimator = mListView.getItemAnimator();
        // Turning off change animations stops rows from cross-fading on the notifyItemRangeChanged
        // calls made after each load.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mListView.setLayoutManager(mLinearLayoutManager);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color._999, R.color._999, R.color._999, R.color._999);
        }
        if (getActivity() instanceof MainActivity) {
            final MainActivity activity = (MainActivity) getActivity();
            mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (activity.isFinishing()){
                        return;
                    }
                }
            });

        }
        // Runs after the views are found, because setAdapter uses both mListView and
        // mSwipeRefreshLayout.
        setAdapter();
    }

    /**
     * Replaces the adapter. The old adapter's cached decoration is removed first so decorations do
     * not pile up across calls. The new adapter is then attached, handed this fragment, and
     * registered as the pull-to-refresh listener.
     */
    public void setAdapter() {
        if (mAdapter != null && mAdapter._getItemDecoration() != null) {
            mListView.removeItemDecoration(mAdapter._getItemDecoration());
        }
        mAdapter = getImageSimpleAdapter();
        if (mAdapter.getBackgroundColorId() != 0) {
            mListView.setBackgroundResource(mAdapter.getBackgroundColorId());
        }
        // Passing false asks RecyclerView not to remove and recycle the current views during the
        // swap.
        mListView.swapAdapter(mAdapter, false);
        // Must be set before any load or bind runs, since those paths read fragment without a null
        // check.
        mAdapter.setFragment(this);
        if (mAdapter._getItemDecoration() != null) {
            mListView.addItemDecoration(mAdapter._getItemDecoration());
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(mAdapter);
        }

    }

    protected abstract MyRecyclerAdapter getImageSimpleAdapter();

    /**
     * 上拉加载更多
     */
    public abstract static class MyRecyclerAdapter<T extends EndlessData> extends EndlessRecyclerAdapter
            implements SwipeRefreshLayout.OnRefreshListener {
        /**
         * Loaded items in display order. The last element's cursor pages downward and the first
         * element's cursor pages upward.
         */
        public ArrayList<T> mData = new ArrayList<>();
        /**
         * showReload and noMore are written by the bottom load's listener and copied into
         * mShowReload and mNoMore in appendCachedData. Only the m-prefixed copies drive the footer
         * view type.
         */
        private boolean showReload = false;
        /**
         * Footer state from the latest top refresh, applied only when the response asks for a
         * reset.
         */
        private boolean topShowReload = false;
        private boolean mShowReload = false;
        private boolean noMore = false;
        private boolean topNoMore = false;
        protected boolean mNoMore = false;
        public AbsEndlessRecyclerFragment fragment;
        private RecyclerView.ItemDecoration itemDecoration;

        void setFragment(AbsEndlessRecyclerFragment fragment) {
            this.fragment = fragment;
        }

        public int getBackgroundColorId() {
            return R.color.list_bg;
        }

        protected boolean needHighBottom() {
            return false;
        }

        protected int getHighBottomHeight() {
            return 0;
        }

        protected boolean isEndless() {
            return true;
        }

        protected Map<String, Object> getExtraParams() {
            return new HashMap<>();
        }

        protected void afterLoading() {

        }

        /**
         * Creates the decoration once and caches it, so setAdapter can later remove exactly the
         * instance it added.
         */
        public final RecyclerView.ItemDecoration _getItemDecoration() {
            if (itemDecoration == null) {
                itemDecoration = getItemDecoration();
            }
            return itemDecoration;
        }

        protected RecyclerView.ItemDecoration getItemDecoration(){
            return null;
        }

        @Override
        public void onRefresh() {
            refresh();
        }

        /**
         * Walks up from the runtime class past each raw superclass until it reaches a
         * parameterized one, then returns that type's first argument. For a subclass declared as
         * extending MyRecyclerAdapter<Item>, it returns Item. A first argument that is not a
         * concrete class fails the cast.
         */
        private Class getDataClass() {
            // 对于每一个泛型类，必须有办法得到其具体的执行类型才能实读取到其中的参数
            // 先得到泛型父类
            Type type = getClass().getGenericSuperclass();
            // 一直循环到参数为真正的ParameterizedType为止
            while (type instanceof Class) {
                type = Class.class.cast(type).getGenericSuperclass();
            }
            // 返回真正的参数类型
            return (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        }

        private String getCursor(EndlessData data) {
            return data.cursor;
        }

        /**
         * Reads the array under getListKey(), deserializes it with Gson as an ArrayList of the
         * element class, and calls init on each element. isUp is not read here.
         */
        protected ArrayList<T> getNewData(JSONObject response, Boolean isUp) {
            JSONArray list = response.optJSONArray(getListKey());
            Class<T> aClass = getDataClass();
            ArrayList<T> newData = MyApp.getGson().fromJson(list.toString(), new ArrayListType(aClass));
            for (T t : newData) {
                t.init();
            }
            return newData;
        }

        /**
         * Both overrides keep mNoMore in step with the superclass's appending state, so
         * getItemViewType shows the right footer.
         */
        @Override
        public void stopAppending() {
            mNoMore = true;
            super.stopAppending();
        }

        @Override
        public void restartAppending() {
            mNoMore = false;
            super.restartAppending();
        }

        /**
         * Subclasses return true to let a needShowMore response end paging with a show-more button
         * rather than the end-of-list view.
         */
        public boolean supportShowMore() {
            return false;
        }

        /**
         * Result of the latest bottom load, left null when the request failed. appendCachedData
         * consumes it.
         */
        ArrayList<T> mNewData;

        String cursorKey;
        /**
         * Last needShowMore flag from a bottom load. NomoreViewHolder reads it to choose which
         * view to show.
         */
        boolean needShowMore;

        /**
         * Fetches the page below the loaded items. It clears the previous result and flags, and
         * sends the last item's cursor unless the list is empty, which means the first page. It
         * returns the negation of noMore as the listener left it.
         */
        @Override
        protected boolean cacheInBackground() throws Exception {
            mNewData = null;
            noMore = false;
            showReload = false;
            Map<String, Object> params = new HashMap<>(getExtraParams());
            if (!mData.isEmpty()) {
                params.put("cursor", getCursor(mData.get(mData.size() - 1)));
            }
            Http.getSync(MyApp.getHost() + getApi(), params, new Http.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    cursorKey = response.optString("cursorKey");
                    mNewData = getNewData(response, false);
                    needShowMore = response.optBoolean("needShowMore");
                    // Paging stops on an empty page, or when show-more is supported and requested.
                    // A non-endless list stops after one page regardless.
                    noMore = mNewData.isEmpty()||(supportShowMore()&&needShowMore);
                    if (!isEndless()){

                        noMore = true;
                    }
                }

                @Override
                public void onFailure(int errorCode, String error) {
                    // On failure mNewData stays null and noMore stays false, so the footer becomes
                    // the reload row rather than end-of-list.
                    showReload = true;
                }
            });
            return !noMore;
        }

        /**
         * Merges mNewData into mData and notifies the view. A non-endless list replaces its
         * contents, so surplus old rows are reported as removed. Example: with one header, five
         * old items and three new ones, totalContentSize is 6 and the new end is 4, so two rows
         * from position 4 are removed.
         */
        @Override
        protected void appendCachedData() {

            int totalContentSize = getHeaderCount() + mData.size();
            if (!isEndless()){
                mData.clear();
            }
            if (mNewData != null) {
                mData.addAll(mNewData);
            }
            if (!isEndless()) {
                // The extra row reaches the position just past the data, which is the footer
                // position when it is the last row.
                notifyItemRangeChanged(getHeaderCount(), mData.size() + 1);
                if (totalContentSize > getHeaderCount() + mData.size()) {
                    notifyItemRangeRemoved(getHeaderCount() + mData.size(), totalContentSize - (getHeaderCount() + mData.size()));
                }
            } else {
                if (mNewData != null) {
                    // In endless mode the changed range starts at the old content end and also
                    // covers one row past the new items.
                    notifyItemRangeChanged(totalContentSize, mNewData.size() + 1);
                }
            }
            if (fragment.getActivity() instanceof MainActivity && !fragment.getActivity().isFinishing()) {
                ((MainActivity) fragment.getActivity()).updateUnread();
            }
            // Stops further page requests after a failure or the end. The reload button or
            // show-more button calls restartAppending to resume.
            if (showReload || noMore) {
                stopAppending();
            }
            // Publishing the flags here, after the data change, is what switches the footer view
            // type.
            mShowReload = showReload;
            mNoMore = noMore;
            afterLoading();
        }

        public boolean refresh() {
            return refresh(false);
        }

        /**
         * Pulls newer items to the top, returning false when the fragment is detached or a top
         * refresh is already running. A foreground call on an empty list makes no request itself:
         * it stops the spinner, resets the footer flags and restarts bottom paging, so
         * cacheInBackground fetches the first page. A background call skips the spinner and the
         * scroll to the top.
         */
        public boolean refresh(final boolean background) {
            if (fragment.isAdded()) {
                if (mData.isEmpty() && !background) {
                    if (fragment.mSwipeRefreshLayout != null) {
                        fragment.mSwipeRefreshLayout.setRefreshing(false);
                    }
                    if (fragment.mAdapter != null) {
                        mNoMore = false;
                        mShowReload = false;
                        fragment.mAdapter.restartAppending();
                        return true;
                    }
                    return false;
                } else {
                    if (!background) {
                        fragment.mLinearLayoutManager.scrollToPosition(0);
                    }
                }
                // mTopRefreshing is set in onPreExecute and cleared in onPostExecute, so
                // overlapping top refreshes are refused.
                if (!mTopRefreshing) {
                    final Activity activity = fragment.getActivity();
                    new AsyncTask<Void, Void, Boolean>() {
                        ArrayList<T> mNewData;
                        boolean mNeedReset;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            Map<String, Object> objectMap = new HashMap<>(getExtraParams());
                            // is_up together with the first item's cursor requests items above the
                            // current top.
                            objectMap.put("is_up", true);
                            if (!mData.isEmpty()) {
                                objectMap.put("cursor", getCursor(mData.get(0)));
                            }
                            Http.getSync(MyApp.getHost() + getApi(), objectMap, new Http.Listener() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    mNeedReset = response.optBoolean("needReset");
                                    cursorKey = response.optString("cursorKey");
                                    mNewData = getNewData(response, true);
                                    topNoMore = mNewData.isEmpty();
                                    if (!isEndless()){

                                        topNoMore = true;
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String error) {
                                    topShowReload= true;
                                }
                            });
                            // True only when onSuccess produced a list, since a failure leaves
                            // mNewData null.
                            return mNewData != null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (fragment.mSwipeRefreshLayout != null && !fragment.mSwipeRefreshLayout.isRefreshing() && !background) {
                                fragment.mSwipeRefreshLayout.setRefreshing(true);
                            }
                            mTopRefreshing = true;
                            topShowReload = false;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            if (fragment.mSwipeRefreshLayout != null) {
                                fragment.mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mTopRefreshing = false;
                            if (success) {
                                int totalContentSize = getHeaderCount() + mData.size();
                                // A reset or a non-endless list replaces the contents; otherwise
                                // new items are prepended. Example: an endless list with one
                                // header and ten items that gets four new ones inserts rows 1 to
                                // 4.
                                if (!isEndless()||mNeedReset) {
                                    mData.clear();
                                }
                                mData.addAll(0, mNewData);

                                if (isEndless()&&!mNeedReset) {
                                    notifyItemRangeInserted(getHeaderCount(), mNewData.size());
                                } else {
                                    if (totalContentSize > getHeaderCount() + mData.size()) {
                                        notifyItemRangeRemoved(getHeaderCount() + mData.size(), totalContentSize - (getHeaderCount() + mData.size()));
                                    }
                                    notifyItemRangeChanged(getHeaderCount(), mData.size() + 1);
                                }
                                // After a reset the footer follows the top response, and paging
                                // restarts only when topNoMore and topShowReload are both false.
                                if (mNeedReset){
                                    mNoMore = topNoMore;
                                    mShowReload = topShowReload;
                                    if (!mNoMore&&!mShowReload){
                                        restartAppending();
                                    }else {
                                        stopAppending();
                                    }
                                }
                                // Smooth-scrolls to the first data row only for a foreground
                                // prepend that actually added items.
                                if (isEndless()&&!mNeedReset&&!background&&!mNewData.isEmpty()){
                                    fragment.mLinearLayoutManager.smoothScrollToPosition(fragment.mListView, null, getHeaderCount());
                                }

                                if (activity instanceof MainActivity && !activity.isFinishing()) {
                                    ((MainActivity) activity).updateUnread();
                                }
                                afterLoading();
                            }
                        }

                    }.execute();
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Header count (0 or 1), plus data rows, plus whatever trailing rows the superclass
         * counts.
         */
        @Override
        public int getItemCount() {
            return getHeaderCount() + mData.size() + super.getItemCount();
        }


        /**
         * Position 0 is the header when one exists. The last position is the footer, chosen in
         * order as end-of-list, reload, or the superclass's type. Every other position takes its
         * type from getDataItemViewType.
         */
        @Override
        public int getItemViewType(int position) {

            return hasHeader() && position == 0
                    ? getHeaderItemViewType()
                    : position == getItemCount() - 1
                    ? mNoMore
                    ? getNoMoreId()
                    : mShowReload
                    ? getReloadId()
                    : super.getItemViewType(position)
                    : getDataItemViewType(position);
        }

        protected int getReloadId() {
            return R.layout.main_timeline_reload;
        }

        protected int getNoMoreId() {
            return R.layout.nomore_image;
        }

        /**
         * A header exists exactly when a subclass returns a nonzero header view type, so 0 means
         * no header.
         */
        public final boolean hasHeader() {
            return getHeaderItemViewType() != 0;
        }

        public int getHeaderCount() {
            return hasHeader() ? 1 : 0;
        }

        /**
         * Maps an adapter position to an mData index by skipping the header. Returns null, after
         * printing the exception, when the index is out of range.
         */
        public T getItem(int location) {
            T data = null;
            try {
                data = mData.get(hasHeader() ? location - 1 : location);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        public int getHeaderItemViewType() {
            return 0;
        }

        public MyViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        public MyViewHolder onCreateNomoreViewHolder(ViewGroup parent, int viewType) {
            return new NomoreViewHolder(fragment.getActivity().getLayoutInflater().inflate(viewType, parent, false), this);
        }

        public abstract MyViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

        /**
         * Footer, reload and loading ids are checked before the header type, and anything else
         * becomes a data row, so data view types must differ from those ids.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final MyViewHolder holder;
            if (viewType == getNoMoreId()) {
                holder = onCreateNomoreViewHolder(parent, viewType);
            } else if (viewType == getReloadId()) {
                holder = new MyViewHolder(fragment.getActivity().getLayoutInflater().inflate(getReloadId(), parent, false));
            } else if (viewType == getLoadingId()) {
                holder = super.onCreateViewHolder(parent, viewType);
            } else if (viewType == getHeaderItemViewType()) {
                holder = onCreateHeaderViewHolder(parent, viewType);
            } else {
                holder = onCreateDataViewHolder(parent, viewType);
            }
            return holder;
        }

        public abstract int getDataItemViewType(int position);

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.onBind(position);
            // Tapping reload clears the reload flag, so the footer reverts and bottom paging
            // resumes.
            if (holder.getItemViewType() == getReloadId()) {
                holder.itemView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mShowReload = false;
                        restartAppending();
                    }
                });
            }
            // Header rows keep whatever height their own layout gives them.
            if (position < getHeaderCount()) {
                return;
            }
            // A single row means only the footer is shown, so it is stretched to the list's inner
            // height minus dp8. Example: a 1000px list with 20px padding at top and bottom and dp8
            // of 16px gives 944px.
            if (getItemCount() == 1) {
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                layoutParams.height = fragment.mListView.getMeasuredHeight() - fragment.mListView.getPaddingTop() - fragment.mListView.getPaddingBottom() - fragment.getResources().getDimensionPixelSize(R.dimen.dp8);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                // With needHighBottom, the last row takes getHighBottomHeight() when positive,
                // otherwise the same fill height. Other rows reset to wrap content because holders
                // are reused.
                if (needHighBottom() && position == getItemCount() - 1) {
                    ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                    layoutParams.height = getHighBottomHeight() > 0 ? getHighBottomHeight() : fragment.mListView.getMeasuredHeight() - fragment.mListView.getPaddingTop() - fragment.mListView.getPaddingBottom() - fragment.getResources().getDimensionPixelSize(R.dimen.dp8);
                    holder.itemView.setLayoutParams(layoutParams);
                } else {
                    ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.itemView.setLayoutParams(layoutParams);
                }
            }
        }

        /**
         * Footer shown once paging has ended. Its show-more button clears mNoMore and restarts
         * paging.
         */
        public static class NomoreViewHolder extends MyViewHolder {
            View empty;
            View nomore;
            View showMore;
            MyRecyclerAdapter adapter;

            public NomoreViewHolder(View v, MyRecyclerAdapter adapter) {
                super(v);
                this.adapter = adapter;
                empty = v.findViewById(R.id.empty);
                nomore = v.findViewById(R.id.nomore);
                showMore = v.findViewById(R.id.showMore);
                if (showMore != null) {
                    showMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.mNoMore = false;
                            adapter.restartAppending();
                        }
                    });
                }
            }

            @Override
            public void onBind(int position) {
                super.onBind(position);
                // Show-more wins when it is supported and requested. Otherwise the empty view
                // appears when the footer is the only row, and the end-of-list view appears in
                // every other case.
                if (adapter.supportShowMore() && adapter.needShowMore) {
                    visible(showMore);
                    gone(nomore);
                    gone(empty);
                } else {
                    if (adapter.getItemCount() == 1) {
                        visible(empty);
                        gone(nomore);
                        gone(showMore);
                    } else {
                        visible(nomore);
                        gone(empty);
                        gone(showMore);
                    }
                }

            }
        }

        /**
         * Adds no binding for the pending progress view.
         */
        @Override
        protected void onBindPendingView(ProgressWheel pendingView) {

        }

        protected abstract String getApi();

        protected abstract String getListKey();

        protected abstract String getDataName();

        /**
         * Guard against concurrent top refreshes, managed by the AsyncTask in refresh(boolean).
         */
        private boolean mTopRefreshing;

        /**
         * Minimal ParameterizedType describing an ArrayList of the wrapped class, letting Gson
         * build a typed list from a class known only at runtime.
         */
        public class ArrayListType implements ParameterizedType {

            private Class wrapped;

            public ArrayListType(Class wrapped) {
                this.wrapped = wrapped;
            }

            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{wrapped};
            }

            @Override
            public Type getRawType() {
                return ArrayList.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize in pixels, returning -1 when the attribute has no value.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Returns false when no adapter has been installed yet.
     */
    public boolean refresh() {
        return mAdapter != null && mAdapter.refresh();
    }

    /**
     * Empties the list, reports the removed rows, then calls refresh. Because the list is now
     * empty, that foreground refresh restarts bottom paging from the first page instead of making
     * a top request.
     */
    public boolean reset(){
        if (mAdapter==null){
            return false;
        }
        int totalContentSize = mAdapter.mData.size();
        mAdapter.mData.clear();
        mAdapter.notifyItemRangeRemoved(mAdapter.getHeaderCount(), totalContentSize);
        return mAdapter.refresh();
    }
}
