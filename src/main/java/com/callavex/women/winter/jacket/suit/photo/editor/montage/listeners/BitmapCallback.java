/*
 * A one-method hand-off of a Bitmap, shared by two tool screens so that one implementer can take
 * both results.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.graphics.Bitmap;

/**
 * The final editor takes the pictures of its mosaic and texture screens through this.
 */
public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
