/*
 * A no-argument callback asking the implementer to fetch the posts again.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * Told by the posts list adapter when the posts should be loaded again.
 */
public interface RefreshListener {
    void reloadPosts();
}
