/*
 * Shows a dialog of like messages, each drawn with its liker's avatar and nickname and the liked
 * answer's text. The dialog opens at once in a loading state that an outside touch cannot dismiss,
 * then a GET request fetches the messages. On success the first count messages fill a list; on
 * failure the error appears as a toast. Either way, an outside touch can close the dialog
 * afterwards.
 */
package com.taltalor.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.UserActivity;
import com.taltalor.model.MessageData;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLike {

    /**
     * count is shown in the header and also caps how many returned messages are listed; for count
     * 3 and five returned items, only the first three appear.
     */
    public static void show(final Activity activity, final int count) {

        final View view = activity.getLayoutInflater().inflate(R.layout.message_like, null);
        ((TextView) view.findViewById(R.id.message)).setText("" + count);
        ((ImageView) view.findViewById(R.id.liked)).setColorFilter(activity.getResources().getColor(R.color.red_like));
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).show();
        // Outside touches are ignored while loading, so an outside touch cannot close the dialog
        // before the request finishes.
        dialog.setCanceledOnTouchOutside(false);

        Http.get(MyApp.getHost() + "/v1/user/message/like", new Http.Listener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A result that arrives after the activity is finishing or the dialog has closed
                // is dropped, so the views of a gone dialog are never touched.
                if (activity.isFinishing() || !dialog.isShowing()) {
                    return;
                }
                dialog.setCanceledOnTouchOutside(true);
                JSONArray jsonArray = response.optJSONArray("messages");
                Gson gson = new Gson();
                // Gson needs the TypeToken to keep the ArrayList<MessageData> element type at
                // runtime.
                Type type = new TypeToken<ArrayList<MessageData>>() {
                }.getType();
                ArrayList<MessageData> newData = gson.fromJson(jsonArray.toString(), type);
                // Math.min keeps subList in range when fewer messages come back than count, and
                // the copy makes the shown list independent of newData.
                final ArrayList<MessageData> mData = new ArrayList<>(newData.subList(0, Math.min(count, newData.size())));

                view.findViewById(R.id.loading).setVisibility(View.GONE);
                view.findViewById(R.id.main_list).setVisibility(View.VISIBLE);
                ((ListView) view.findViewById(R.id.main_list)).setAdapter(new BaseAdapter() {

                    public void setViewText(TextView v, String text) {
                        // A text view with the id time gets a relative time format; every other
                        // view shows the text as it is.
                        v.setText(v.getId() == R.id.time ? MyPrettyTime.parse(text) : text);
                    }

                    public void setViewImage(ImageView v, String value) {
                        // Picasso shows a default avatar while loading, then crops the image to
                        // fill the view.
                        Picasso.with(MyApp.getInstance()).load(value).placeholder(R.drawable.ic_avatar).fit().centerCrop().into(v);
                    }

                    @Override
                    public int getCount() {
                        return mData.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return mData.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // Rows are recycled: a new row is inflated only when none is offered, and
                        // its child views are cached in a ViewHolder tag.
                        if (convertView == null) {
                            convertView = activity.getLayoutInflater().inflate(R.layout.message_like_item, parent, false);
                            ViewHolder holder = new ViewHolder();
                            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                            holder.answer = (TextView) convertView.findViewById(R.id.answer);
                            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                            holder.liked = (ImageView) convertView.findViewById(R.id.liked);
                            convertView.setTag(holder);
                        }
                        ViewHolder holder = (ViewHolder) convertView.getTag();

                        // The click handler is reset on every bind, so a recycled row opens the
                        // liker for its current position rather than the one it first showed.
                        holder.avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserActivity.start(activity, mData.get(position).liker);
                            }
                        });

                        setViewImage(holder.avatar, mData.get(position).liker.avatar);
                        setViewText(holder.nickname, mData.get(position).liker.nickname);
                        setViewText(holder.answer, mData.get(position).ask.answer);
                        return convertView;
                    }

                    class ViewHolder {
                        ImageView avatar;
                        TextView answer;
                        TextView nickname;
                        ImageView liked;
                    }

                });
            }

            // On failure the dialog stays in its loading state, the error is shown and an outside
            // touch closes it.
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                dialog.setCanceledOnTouchOutside(true);
                MyToast.show(errorMessage);
            }

        });
    }
}
