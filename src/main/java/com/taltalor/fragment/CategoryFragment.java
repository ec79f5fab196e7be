/*
 * Shows seven category buttons, each with a rounded-square letter icon and an indicator view. A
 * click records the category index, hands it to MainActivity.setCategory and moves the activated
 * state so only that category's indicator is lit. The fragment instance is retained across
 * configuration changes, which keeps mCategory for the next onViewCreated.
 */
package com.taltalor.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.taltalor.MainActivity;
import com.taltalor.R;
import com.taltalor.util.CategoryUtil;

public class CategoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Index i in both arrays stands for category i. Their length, seven, also bounds the loop that
     * indexes CategoryUtil's capitals and colour ids.
     */
    private static final int[] mIconIds = {R.id.category_icon_0, R.id.category_icon_1, R.id.category_icon_2,
            R.id.category_icon_3, R.id.category_icon_4, R.id.category_icon_5, R.id.category_icon_6};
    private static final int[] mIndicators = {R.id.category_0_indicator, R.id.category_1_indicator, R.id.category_2_indicator,
            R.id.category_3_indicator, R.id.category_4_indicator, R.id.category_5_indicator, R.id.category_6_indicator};

    public CategoryFragment() {
        // Set in the constructor so even the first instance is retained when the activity is
        // recreated.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_category, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each category view forwards its click to onClick, which maps the view id to its index.
        view.findViewById(R.id.category_0).setOnClickListener(this);
        view.findViewById(R.id.category_1).setOnClickListener(this);
        view.findViewById(R.id.category_2).setOnClickListener(this);
        view.findViewById(R.id.category_3).setOnClickListener(this);
        view.findViewById(R.id.category_4).setOnClickListener(this);
        view.findViewById(R.id.category_5).setOnClickListener(this);
        view.findViewById(R.id.category_6).setOnClickListener(this);

        // Density converts the 20 dp corner radius into pixels; for example, density 2.0 gives 40
        // px.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        for (int i = 0; i < mIconIds.length; i++) {
            TextDrawable drawable = TextDrawable.builder().buildRoundRect(CategoryUtil.getCapitals()[i],
                    getResources().getColor(CategoryUtil.getCategoryColorIds()[i]), (int) (20 * displayMetrics.density));
            ImageView image = (ImageView) view.findViewById(mIconIds[i]);
            image.setImageDrawable(drawable);
        }

        // The chosen category, 0 at start, is marked selected; a retained choice survives rotation.
        getView().findViewById(mIndicators[mCategory]).setActivated(true);
    }

    /**
     * Index of the chosen category, from 0 to 6; it starts at 0.
     */
    private int mCategory;

    @Override
    public void onClick(View v) {
        // Clicks do nothing unless the host is MainActivity, so no indicator changes either.
        if (getActivity() instanceof MainActivity) {
            // Only the seven category views get this listener, so each click sets one of 0 to 6.
            switch (v.getId()) {
                case R.id.category_0:
                    mCategory = 0;
                    break;
                case R.id.category_1:
                    mCategory = 1;
                    break;
                case R.id.category_2:
                    mCategory = 2;
                    break;
                case R.id.category_3:
                    mCategory = 3;
                    break;
                case R.id.category_4:
                    mCategory = 4;
                    break;
                case R.id.category_5:
                    mCategory = 5;
                    break;
                case R.id.category_6:
                    mCategory = 6;
                    break;
            }
            ((MainActivity) getActivity()).setCategory(mCategory);
            // Clearing every indicator before activating the chosen one leaves exactly one lit.
            for (int i = 0; i < mIndicators.length; i++) {
                getView().findViewById(mIndicators[i]).setActivated(false);
            }
            getView().findViewById(mIndicators[mCategory]).setActivated(true);
        }
    }


}
