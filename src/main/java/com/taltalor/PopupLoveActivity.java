/*
 * Shows a popup card of the users who showed love, fetched from /v1/user/love. The title, header
 * image and button label depend on the count: zero, one to three, or more than three. Each user
 * becomes a row with a round avatar that opens their page. The share button turns the card into a
 * bitmap and shares it, but until at least one lover has arrived it only closes the popup. That
 * switch goes through the hasLovers flag, which the network callback sets and the click listener
 * reads.
 */
package com.taltalor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltalor.model.UserData;
import com.taltalor.util.Http;
import com.taltalor.util.Share;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.media.UMImage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupLoveActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_love);
        // A final holder that both anonymous classes can capture and change; it starts false, so
        // sharing is off until a non-empty response arrives.
        final AtomicBoolean hasLovers = new AtomicBoolean(false);

        final ImageView loveHeader = (ImageView) findViewById(R.id.loveHeader);
        final CardView card = (CardView) findViewById(R.id.card);
        final ViewGroup list = (ViewGroup) findViewById(R.id.list);
        final TextView hint = (TextView) findViewById(R.id.hint);
        final TextView title = (TextView) findViewById(R.id.title);
        final TextView text = (TextView) findViewById(R.id.text);

        // One listener serves the background, the share button and the card, dispatching by view
        // id. The card case does nothing so taps on the card are consumed, and the default case
        // (the background) closes the popup.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.card:
                        break;

                    case R.id.share:

                        // With no lovers, the share button acts as a plain dismiss.
                        if (!hasLovers.get()) {
                            finish();
                            return;
                        }
                        // The bitmap takes the card's measured size, so the card must already be
                        // laid out, since createBitmap rejects a zero width or height. For
                        // example, 600×800 at 4 bytes per pixel is 1,920,000 bytes.
                        Bitmap b = Bitmap.createBitmap(card.getMeasuredWidth(), card.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        // Filling with list_bg first gives any transparent areas of the card, such
                        // as rounded corners, that colour in the shared image.
                        c.drawColor(getResources().getColor(R.color.list_bg));
                        card.draw(c);
                        UMImage image = new UMImage(PopupLoveActivity.this, b);
                        Share.show(PopupLoveActivity.this, "分享","来自 好奇喵-卖萌问(gou)答(da)~", "http://share.example", image);
                        break;

                    default:
                        finish();
                }
            }
        };
        findViewById(R.id.love_background).setOnClickListener(onClickListener);
        final TextView share = (TextView) findViewById(R.id.share);
        share.setOnClickListener(onClickListener);
        card.setOnClickListener(onClickListener);
        card.setCardBackgroundColor(getResources().getColor(R.color.white));

        // Clears any rows already in the layout so only rows from the response are shown.
        list.removeAllViews();
        share.setText("哦");
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A failed request is ignored, leaving the empty initial state, where the share button
        // just closes the popup.
        Http.get(MyApp.getHost() + "/v1/user/love", new Http.Listener() {
            @Override
            public void onFailure(int errorCode, String error) {


            }

            @Override
            public void onSuccess(JSONObject response) {

                // optString gives "" when achievement is absent, and optBoolean gives false when
                // isToday is absent, which selects the yesterday label.
                JSONArray lovers = response.optJSONArray("lovers");
                final String achievement = response.optString("achievement");
                boolean isToday = response.optBoolean("isToday");
                String day;
                if (isToday) {
                    day = "今天";
                } else {
                    day = "昨天";
                }

                Type type = new TypeToken<ArrayList<UserData>>() {
                }.getType();
                // An absent "lovers" reads as no lovers.
                ArrayList<UserData> newData = new Gson().fromJson(lovers == null ? "[]" : lovers.toString(), type);

                Iterator it = newData.iterator();
                text.setText(achievement);
                // Three tiers by count. For example, 5 lovers gives the day label plus 5 in the
                // title, love_header_4 and the longer share label, while 2 lovers gives
                // love_header_3. Only the non-empty tiers hide the hint and enable sharing.
                if (newData.size() <= 0) {
                    title.setText("没有喵向你示爱");
                    loveHeader.setImageResource(R.drawable.love_header_0);
                    share.setText("哦");
                } else if (newData.size() <= 3) {
                    title.setText(day + newData.size() + "只喵向你示爱");
                    loveHeader.setImageResource(R.drawable.love_header_3);
                    share.setText("分享");
                    hasLovers.set(true);
                    hint.setVisibility(View.GONE);
                } else {
                    title.setText(day + newData.size() + "只喵向你示爱");
                    loveHeader.setImageResource(R.drawable.love_header_4);
                    share.setText("分享后宫");
                    hasLovers.set(true);
                    hint.setVisibility(View.GONE);
                }
                // Adds one row per user, in response order.
                while (it.hasNext()) {
                    final UserData item = (UserData) it.next();
                    ViewGroup itemViewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_love_item, null);
                    final ImageView itemImage = (ImageView) itemViewGroup.findViewById(R.id.avatar_lg);
                    //加载头像
                    Picasso.with(MyApp.getInstance())
                            .load(MyApp.getImageHost() + item.userId + item.avatarId + "lg?imageView2/2/w/96/h/96")
                            .placeholder(R.drawable.avatar_round)
                            .fit()
                            .centerCrop()
                            .transform(new RoundedTransformationBuilder().cornerRadius(itemImage.getLayoutParams().width / 2).build())
                            .into(itemImage);

                    itemViewGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserActivity.start(PopupLoveActivity.this, item);
                        }
                    });
                    list.addView(itemViewGroup);
                }
            }
        });


    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
}
