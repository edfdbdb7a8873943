/*
 * Sizes a linear RecyclerView like its parent class, except that a layout pass throwing
 * IndexOutOfBoundsException is abandoned and its stack trace printed rather than rethrown.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for lists whose items change under it (pages and ads added, a post
 * removed): a layout pass that meets a stale position is dropped instead of crashing the screen.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught; any other exception thrown by the layout
            // pass still propagates to the caller.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
