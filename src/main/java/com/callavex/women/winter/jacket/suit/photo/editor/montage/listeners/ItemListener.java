/*
 * A one-method hand-off of the doodle screen's finished Bitmap.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.graphics.Bitmap;

/**
 * The final editor takes the picture of its neon doodle screen through this.
 */
public interface ItemListener {
    void onImageSaved(Bitmap bitmap);
}
