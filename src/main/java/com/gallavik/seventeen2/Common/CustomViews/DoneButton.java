package com.gallavik.seventeen2.Common.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The screens' text button. Typeface, text, alpha and visibility are set by the screens.
 */
public class DoneButton extends Button {

    public DoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
