/*
 * Converts density-independent pixels to screen pixels using the display metrics of the given
 * context.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.wwjmagicbrush;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit helpers of the magic brush.
 */
public class DrawViewUtils {

    /**
     * The result is dp times the display density and is not rounded: at density 2.0,
     * dpToPx(context, 5) gives 10f.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
