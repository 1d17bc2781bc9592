/*
 * Sets the system sans-serif family in bold from both constructors, so views inflated from XML and
 * views built in code look alike.
 */
package it.valsavik.ambrogiocore.library.base.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the application's bold font.
 */
public class BaseBoldTextView extends TextView {

    public BaseBoldTextView(Context context) {
        super(context);
        init();
    }

    public BaseBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
}
