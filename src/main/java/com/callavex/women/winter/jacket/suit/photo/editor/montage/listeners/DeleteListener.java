/*
 * A no-argument notice; it carries no id of the post that was removed.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * Told by the posts list adapter when a post has been deleted.
 */
public interface DeleteListener {
    void onPostDeleted();
}
