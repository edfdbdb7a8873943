/*
 * A package-private helper that resamples through createScaledBitmap with filtering on, ignoring
 * aspect ratio, so callers pass the exact size they want.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the focus screen.
 */
class BitmapUtils {

    /** The bitmap resampled to width x height (the bitmap itself when it already has that size). */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
