/*
 * Styles a bold text view as a section header: left-aligned and vertically centred, capitals at 13
 * sp, white text on the main colour.
 */
package it.valsavik.ambrogiocore.application.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.base.widget.BaseBoldTextView;

/**
 * The header row of a list section: its title in capitals on the main colour.
 */
public class SectionDivider extends BaseBoldTextView {

    public SectionDivider(Context context) {
        super(context);
        init();
    }

    public SectionDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The one-argument getColor is deprecated on newer APIs; the annotation silences that.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        // 8 dp converted to pixels for this screen. At density 2.0 that is 16 px, so the header
        // gets 16 px above and below and 32 px at the sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(2 * padding, padding, 2 * padding, padding);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setAllCaps(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(getResources().getColor(R.color.ac_main_color));
    }
}
