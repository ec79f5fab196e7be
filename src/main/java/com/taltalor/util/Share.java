/*
 * Offers a share menu and sends content to social platforms through the Umeng ShareAction API.
 * show builds a dialog from the fixed items table, where each row pairs a label with an icon. A
 * tap maps the row's label back to a SHARE_MEDIA platform and calls one of the two share
 * overloads. Both overloads attach the same static listener, so every share result ends in a
 * toast. bmpToByteArray is a separate helper that encodes a Bitmap as PNG bytes.
 */
package com.taltalor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltalor.MyApp;
import com.taltalor.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;

public class Share {

    /**
     * These labels serve as both the row text and the switch keys in show, so each item's label
     * must equal exactly one case constant.
     */
    final static String WEIBO = "微博";
    final static String QQ_STRING = "QQ";
    final static String WEIXIN = "微信";
    final static String WEIXIN_MOMENTS = "微信朋友圈";
    /**
     * Sets the row order of the dialog; the index the dialog passes to onClick is an index into
     * this array.
     */
    final static Item[] items = new Item[]{
            new Item(QQ_STRING, R.drawable.ic_action_qq),
            new Item(WEIXIN, R.drawable.ic_action_weixin),
            new Item(WEIXIN_MOMENTS, R.drawable.ic_action_weixin_moments),
            new Item(WEIBO, R.drawable.ic_action_weibo)
    };

    /**
     * Shared by every share call; each outcome shows a localized toast through the application
     * instance, whichever Activity started the share.
     */
    private static UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            // 分享返回结果
            MyToast.show(MyApp.getInstance().getString(R.string.share_succeeded));
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            MyToast.show(MyApp.getInstance().getString(R.string.share_failed));
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            MyToast.show(MyApp.getInstance().getString(R.string.share_cancelled));
        }
    };

    /**
     * Weibo receives the title and url joined by a space as its text, plus the image; QQ, WeChat
     * and Moments receive only the image.
     */
    public static void show(final Activity activity, final String title, final String content, final String url, final UMImage image) {
        final Item[] it = items;

        ListAdapter adapter = new ArrayAdapter<Item>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, it) {
            // use default implementation, but inject icon also
            public View getView(int position, View convertView, ViewGroup parent) {
                // get a View that shows the text from android.R.id.text1
                View v = super.getView(position, convertView, parent);
                // put the image on the text view
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // Puts the icon on the left side only; the zeros leave the other three sides
                // empty.
                tv.setCompoundDrawablesWithIntrinsicBounds(it[position].icon, 0, 0, 0);
                // add padding so text will not sit on the image
                int paddingPx = (int) (12.0f * activity.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(paddingPx);
                // return view
                return v;
            }
        };
        new AlertDialog.Builder(activity)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatches by label rather than by index, so reordering items does not
                        // change which platform a row opens.
                        switch (it[which].text) {
                            case Share.WEIBO:
                                Share.share(activity, null, title + " " + url, null, image, SHARE_MEDIA.SINA);
                                break;
                            case Share.QQ_STRING:
                                Share.share(activity, image, SHARE_MEDIA.QQ);
                                break;
                            case Share.WEIXIN:
                                Share.share(activity, image, SHARE_MEDIA.WEIXIN);
                                break;
                            case Share.WEIXIN_MOMENTS:
                                Share.share(activity, image, SHARE_MEDIA.WEIXIN_CIRCLE);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Each with-call sets one part of the share before share() launches it on the chosen platform.
     */
    public static void share(Activity activity, String title, String content, String url, UMImage image, SHARE_MEDIA share_media) {
        new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener)
                .withTitle(title).withText(content).withTargetUrl(url).withMedia(image).share();
    }

    public static void share(Activity activity, UMImage image, SHARE_MEDIA share_media) {
        new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener)
                .withMedia(image).share();
    }

    /**
     * ArrayAdapter shows toString, so the label is what appears as the row text.
     */
    private static class Item {
        public final String text;
        public final int icon;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Encodes the whole bitmap as PNG, where quality 100 has no effect because PNG is lossless.
     * When needRecycle is true, the caller's bitmap is recycled and must not be used afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        // compress has already written every byte, so recycling before this point does not affect
        // the result.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
