/*
 * Stand-in for the com.material.widget library's FloatingEditText, which no registry serves: an
 * EditText whose validation result is shown through the standard error text (getError()).
 */
package com.material.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class FloatingEditText extends AppCompatEditText {

    public FloatingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A failed result shows the message as the field's error; a passed one clears it.
     */
    public void setValidateResult(boolean ok, String message) {
        setError(ok ? null : message);
    }
}
