/*
 * Two methods on one interface, so a single implementer can tell a focus result from a magic brush
 * result.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.graphics.Bitmap;

/**
 * The final editor takes the pictures of its focus and magic brush screens through this.
 */
public interface ToolListener {
    void onFocusApplied(Bitmap bitmap);

    void onMagicApplied(Bitmap bitmap);
}
