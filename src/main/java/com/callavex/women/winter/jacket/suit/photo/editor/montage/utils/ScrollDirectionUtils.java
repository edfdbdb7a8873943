/*
 * Attaches a single SingleDirectionScrollListener to a RecyclerView as both item touch listener
 * and scroll listener, so it can compare touch deltas with scroll state changes.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollDirectionUtils {
    public static final void enforceSingleScrollDirection(RecyclerView recyclerView) {
        SingleDirectionScrollListener listener = new SingleDirectionScrollListener();
        recyclerView.addOnItemTouchListener(listener);
        recyclerView.addOnScrollListener(listener);
    }
}
