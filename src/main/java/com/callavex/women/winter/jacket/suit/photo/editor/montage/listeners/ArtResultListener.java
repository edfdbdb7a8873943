/*
 * A one-method hand-off of a finished Bitmap to whoever implements it.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.graphics.Bitmap;

/**
 * The final editor takes the picture of the cartoon screen through this.
 */
public interface ArtResultListener {
    void onArtApplied(Bitmap bitmap);
}
