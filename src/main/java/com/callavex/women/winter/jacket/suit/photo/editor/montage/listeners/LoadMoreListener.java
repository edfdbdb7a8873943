/*
 * A no-argument callback; the implementer keeps track of which page comes next.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * Told by the posts list adapter when the last row shows, to load the next page.
 */
public interface LoadMoreListener {
    void onLoadMore();
}
