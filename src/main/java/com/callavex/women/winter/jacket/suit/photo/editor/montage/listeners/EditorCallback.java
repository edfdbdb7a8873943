/*
 * Two separate methods, so one implementer can tell a filter result from a texture result.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.graphics.Bitmap;

/**
 * Filter and texture results for the final editor.
 */
public interface EditorCallback {
    void onFilterApplied(Bitmap bitmap);

    void onTextureApplied(Bitmap bitmap);
}
