/*
 * Sets the sans-serif-medium family, in normal style, from both constructors, so views inflated
 * from XML and views built in code look alike.
 */
package it.valsavik.ambrogiocore.library.base.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the application's medium font.
 */
public class BaseMediumTextView extends TextView {

    public BaseMediumTextView(Context context) {
        super(context);
        init();
    }

    public BaseMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }
}
