/*
 * Image view that shows the platform's radio-button drawable, on or off, through setChecked; it
 * stores no checked state, only the image.
 */
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Round check mark of the "original" option.
 */
public class CheckRadioView extends AppCompatImageView {

    public CheckRadioView(Context context) {
        this(context, null);
    }

    public CheckRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so every instance starts with the off
        // image.
        setChecked(false);
    }

    public void setChecked(boolean enable) {
        setImageResource(enable ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);
    }
}
