/*
 * Static helpers for the eraser: decode a drawable, fit a bitmap into a box with one ratio, and
 * turn dp into px. decodeScaledResource chains the first two.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding, fitting and unit helpers of the eraser screen.
 */
public class BitmapUtils {

    /** The drawable fitted into width × height (see scaleBitmap), or null if it can't be decoded. */
    public static Bitmap decodeScaledResource(Context context, int resId, int width, int height) {
        Bitmap bitmap = decodeResource(context, resId);
        // A null from decoding is passed through rather than scaled.
        return bitmap == null ? null : scaleBitmap(bitmap, width, height);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Scales the bitmap up or down until it touches width or height, keeping its aspect ratio, so a
     * fitted bitmap fits again at the same size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The smaller ratio keeps both sides inside the box; 400×200 fitted into 300×300 gives
        // ratio 0.75, so 300×150.
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Rounding with a floor of 1 means createScaledBitmap never gets a zero size, even for
        // very thin bitmaps.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; 75 dp at density 2.625 is 196.875, which becomes 197 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
