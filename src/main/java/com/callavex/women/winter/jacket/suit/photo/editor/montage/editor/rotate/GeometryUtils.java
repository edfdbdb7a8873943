/*
 * Package-private static helpers for the focus gestures: screen width, the distance between two
 * pointers, and clamping.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Sizes and distances the focus gestures work with.
 */
class GeometryUtils {

    /** The screen width in pixels: the focus picture spans it. */
    public static int getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The distance between the first two pointers. */
    public static double getSpacing(MotionEvent event) {
        // Requires at least two pointers, since it reads indices 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Returns min below the range and max above it; clamp(5, 0, 3) gives 3. If min is greater than
     * max, the result is always min.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
