/*
 * Stand-in for the com.material.widget library's PaperButton, which no registry serves: a plain
 * (AppCompat-tinted) button, inflated from layouts.
 */
package com.material.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class PaperButton extends AppCompatButton {

    public PaperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
