/*
 * Stand-in for the com.material.widget library's CircularProgress, which no registry serves: the
 * platform's indeterminate circular ProgressBar.
 */
package com.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgress extends ProgressBar {

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
