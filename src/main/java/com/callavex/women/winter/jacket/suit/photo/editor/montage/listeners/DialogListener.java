/*
 * Passes a drawable resource id, not a Bitmap, so the receiver must decode it.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * The sticker sheet hands the drawable of the sticker picked.
 */
public interface DialogListener {
    void onStickerSelected(int resId);
}
