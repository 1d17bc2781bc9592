/*
 * Sets the sans-serif-medium family from both constructors, so buttons inflated from XML and
 * buttons built in code look alike.
 */
package it.valsavik.ambrogiocore.library.base.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the application's medium font.
 */
public class BaseButton extends Button {

    public BaseButton(Context context) {
        super(context);
        init();
    }

    public BaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
