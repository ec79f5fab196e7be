/*
 * Base adapter whose last row is a loading spinner that triggers the next page load when bound. If
 * appending is still allowed, binding that row starts the spinner and calls cacheInBackground.
 * That call runs either on the AsyncTask thread pool or inline, and its boolean says whether more
 * data remains. AppendTask then runs appendCachedData and onDataReady on the main thread.
 * isPending blocks a second load until onDataReady clears it. Changing keepOnAppending rebinds the
 * last row.
 */
package com.taltalor;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalor.viewholder.MyViewHolder;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessRecyclerAdapter extends RecyclerView.Adapter<MyViewHolder> {
    private Context context;
    /**
     * Set from each load's result; when false, binding the loading row does nothing.
     */
    private AtomicBoolean keepOnAppending=new AtomicBoolean(true);
    private int pendingResource=-1;
    /**
     * Defaults to loading through AppendTask; false runs cacheInBackground on the binding thread.
     */
    private boolean runInBackground=true;

    /**
     * True from the start of a load until onDataReady.
     */
    private boolean isPending;

    protected abstract boolean cacheInBackground() throws Exception;
    protected abstract void appendCachedData();
    protected abstract void onBindPendingView(ProgressWheel progress);

    @Override
    public int getItemViewType(int position) {
        // The last position always uses the loading layout id as its view type; with the base
        // count of 1, position 0 is the loading row.
        if (position == getItemCount() - 1 ) {
            return getLoadingId();
        }
        return super.getItemViewType(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the loading layout, so real rows need a subclass override of
        // this method.
        View view=getPendingView(parent);
        return new ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The cast holds only for holders created by the base onCreateViewHolder.
        if (getItemViewType(position) == getLoadingId()&&keepOnAppending.get()) {
            ViewHolder viewHolder = (ViewHolder) holder;
            onBindPendingView(viewHolder.progress);
            if (!isPending) {
                isPending = true;
                viewHolder.progress.resetCount();
                viewHolder.progress.spin();
                if (runInBackground) {
                    executeAsyncTask(buildTask());
                } else {
                    try {
                        // Same steps as AppendTask, run inline.
                        setKeepOnAppending(cacheInBackground());
                        appendCachedData();
                    } catch (Exception e) {
                        setKeepOnAppending(onException(e));
                    }
                    onDataReady();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public void stopAppending() {
        setKeepOnAppending(false);
    }

    public void restartAppending() {
        setKeepOnAppending(true);
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    protected boolean onException(Exception e) {
        Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
        return (false);
    }

    protected AppendTask buildTask() {
        return (new AppendTask());
    }

    public void onDataReady() {
        isPending = false;
    }

    protected class AppendTask extends AsyncTask<Void, Void, Exception> {
        boolean tempKeep;

        @Override
        protected Exception doInBackground(Void... params) {
            Exception result=null;
            try {
                // Stays false if cacheInBackground throws, so a failure also stops appending
                // unless onException returns true.
                tempKeep = cacheInBackground();
            }
            catch (Exception e) {
                result=e;
            }
            return(result);
        }

        @Override
        protected void onPostExecute(Exception e) {
            // The flag is set first, then replaced by onException's answer when the load failed.
            setKeepOnAppending(tempKeep);
            if (e == null) {
                appendCachedData();
            } else {
                setKeepOnAppending(onException(e));
            }
            // Always clears isPending, after success or failure.
            onDataReady();
        }
    }

    private class ViewHolder extends MyViewHolder {
        ProgressWheel progress;

        public ViewHolder(View view) {
            super(view);
            this.progress=(ProgressWheel)view.findViewById(R.id.progress);
        }
    }

    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // The shared pool lets loads run alongside other AsyncTasks instead of queueing on the
        // serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private void setKeepOnAppending(boolean newValue) {
        boolean same=(newValue==keepOnAppending.get());

        keepOnAppending.set(newValue);

        // Only a real change notifies; for example, going from false back to true rebinds the
        // loading row, which starts a new load.
        if (!same) {
            notifyItemChanged(getItemCount()-1);
        }
    }

    protected View getPendingView(ViewGroup parent) {
        // Inflates through the application-level inflater service.
        LayoutInflater inflater=(LayoutInflater) MyApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return(inflater.inflate(getLoadingId(), parent, false));
    }

    protected int getLoadingId() {
        return (R.layout.main_timeline_loading);
    }
}
