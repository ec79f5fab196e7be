/*
 * Base RecyclerView holder with helpers that put text or a Picasso-loaded image into a view, plus
 * visibility toggles, for subclasses to call from onBind. Every helper returns quietly on a null
 * view, so views a layout may omit need no checks at the call site. Image helpers turn an empty
 * URI into null before loading, and differ only in their corner rounding, border, sizing and
 * placeholder.
 */
package com.taltalor.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalor.MyApp;
import com.taltalor.R;
import com.taltalor.util.MyPrettyTime;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class MyViewHolder extends RecyclerView.ViewHolder {
    public MyViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A null data value becomes an empty string. In a TextView a Date is formatted by MyPrettyTime
     * and anything else shows its toString. In an ImageView the string is loaded as a URI with the
     * default placeholder.
     */
    protected void bindView(View view, Object data) {
        if (view == null)
            return;

        String str = (data == null) ? "" : data.toString();
        if (view instanceof TextView) {
            if (data instanceof Date)
                str = MyPrettyTime.formatPretty((Date) data);
            ((TextView) view).setText(str);
        } else if (view instanceof ImageView) {
            String uri = TextUtils.isEmpty(str) ? null : str;
            // Negative layout sizes are MATCH_PARENT (-1) or WRAP_CONTENT (-2). Such views skip
            // fit(), which sizes to the measured view, and load unscaled.
            if (view.getLayoutParams().width < 0 || view.getLayoutParams().height < 0) //wrap_content or match_parent
                Picasso.with(MyApp.getInstance()).load(uri).placeholder(R.drawable.image_loading_bg).into((ImageView) view);
            else
                Picasso.with(MyApp.getInstance()).load(uri).placeholder(R.drawable.image_loading_bg).fit().centerCrop().into((ImageView) view);
        }
    }

    /**
     * Rounds all four corners by cornerDp density-independent pixels after a center-cropped fit.
     */
    protected void bindView(ImageView view, String uri, int cornerDp, int placeholderResId) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(placeholderResId).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(cornerDp).build())
                .into(view);
    }

    /**
     * Same as the rounded load, plus a border of width 1 in the transparent_secondary color.
     */
    protected void bindViewWithBorder(ImageView view, String uri, int cornerDp, int placeholderResId) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(placeholderResId).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(cornerDp).borderColor(MyApp.getInstance().getResources().getColor(R.color.transparent_secondary)).borderWidth(1).build())
                .into(view);
    }

    protected void bindViewAutoRadius(ImageView view, String uri, int placeholderResId) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        // The radius is in pixels, from the layout width and not the measured width; e.g. width 96
        // gives 48, and a MATCH_PARENT width of -1 gives 0.
        int corner = view.getLayoutParams().width / 2;
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(placeholderResId).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadius(corner).build())
                .into(view);
    }

    // corner indexes: 0 top left, 1 top right, 2 bottom right, 3 bottom left
    protected void bindView(ImageView view, String uri, int topCornerDp) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        // Only corners 0 and 1 are rounded, so the bottom corners stay square.
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(R.drawable.image_loading_bg_2dp_2dp).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(0, topCornerDp)
                        .cornerRadiusDp(1, topCornerDp).build())
                .into(view);
    }

    protected void bindViewResize(ImageView view, String uri, int topCornerDp, int w, int h) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        // resize(w, h) crops to the given pixel size instead of fit(), so it does not wait for the
        // view to be measured.
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(R.drawable.image_loading_bg_2dp_2dp).resize(w, h).centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(0, topCornerDp)
                        .cornerRadiusDp(1, topCornerDp).build())
                .into(view);
    }

    protected void bindView(ImageView view, String uri, int topLeftCornerDp, int topRightCornerDp, int bottomLeftCornerDp, int bottomRightCornerDp) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        // Bottom-left goes to index 3 and bottom-right to index 2, following the corner map above,
        // not the parameter order.
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(R.drawable.image_loading_bg_2dp_2dp).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(0, topLeftCornerDp)
                        .cornerRadiusDp(1, topRightCornerDp)
                        .cornerRadiusDp(3, bottomLeftCornerDp)
                        .cornerRadiusDp(2, bottomRightCornerDp).build())
                .into(view);
    }

    protected void bindView(ImageView view, String uri, int topLeftCornerDp, int topRightCornerDp, int bottomLeftCornerDp, int bottomRightCornerDp, int placeHolderId) {
        if (view == null)
            return;
        uri = TextUtils.isEmpty(uri) ? null : uri;
        // Same four-corner rounding, with the caller's placeholder instead of the fixed one.
        Picasso.with(MyApp.getInstance()).load(uri).placeholder(placeHolderId).fit().centerCrop()
                .transform(new RoundedTransformationBuilder().cornerRadiusDp(0, topLeftCornerDp)
                        .cornerRadiusDp(1, topRightCornerDp)
                        .cornerRadiusDp(3, bottomLeftCornerDp)
                        .cornerRadiusDp(2, bottomRightCornerDp).build())
                .into(view);
    }

    protected void visible(View v) {
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * GONE frees the view's layout space, while invisible keeps the space and only hides the
     * content.
     */
    protected void gone(View v) {
        if (v != null)
            v.setVisibility(View.GONE);
    }

    protected void invisible(View v) {
        if (v != null)
            v.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing by default; AskViewHolder calls it before filling its own views.
     */
    public void onBind(int position) {
    }

}
