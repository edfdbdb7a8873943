/*
 * Passes the emoji as a String, not as an image.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * The sticker sheet hands the emoji picked.
 */
public interface EmojiListener {
    void onEmojiSelected(String emoji);
}
