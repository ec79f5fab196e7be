/*
 * Hosts the square list fragment declared in the layout under square_water and sets it to category
 * 1 right after setContentView. Inflating the layout is what creates that fragment, so the lookup
 * must come after it. The toolbar serves as the action bar with an up arrow.
 */
package com.taltalor;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.taltalor.fragment.SquareWaterFragment;

/**
 * The "灌水" square (category 1) on its own screen; its create item is handled by the hosted
 * SquareWaterFragment.
 */
public class SquareWaterActivity extends BaseSwipeBackActivity {

    public static void start(Fragment fragment) {
        fragment.startActivity(new Intent(fragment.getActivity(), SquareWaterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_water);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Gives the up arrow the white back icon instead of the default one.
        toolbar.setNavigationIcon(R.drawable.back_white);
        ((SquareWaterFragment) getFragmentManager().findFragmentById(R.id.square_water)).updateCategory(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds this screen's menu resource before the superclass handles the menu.
        getMenuInflater().inflate(R.menu.activity_square_water, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
