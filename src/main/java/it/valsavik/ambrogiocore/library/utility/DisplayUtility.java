package it.valsavik.ambrogiocore.library.utility;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtility {

    /**
     * Converts dp to pixels for the context's display.
     */
    public static float getDP(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
