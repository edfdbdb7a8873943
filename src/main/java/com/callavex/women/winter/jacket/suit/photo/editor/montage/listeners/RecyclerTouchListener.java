/*
 * An item touch listener whose GestureDetector sees each event that reaches onInterceptTouchEvent
 * over a row. A tap is reported from there, and a long press from inside the detector's callback,
 * each with the row under the event. It never intercepts. replaceItemListener keeps at most one
 * such listener per RecyclerView through the view's tag.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into onClick/onLongClick with the row's
 * position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private final ClickListener clickListener;

    public RecyclerTouchListener(Context context, RecyclerView recyclerView, ClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true on tap-up makes the detector return true for a tap's ACTION_UP,
                // and that is what fires onClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Looks up the row at the press position; a press over empty space reports
                // nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
        // Without a double-tap listener the second of two quick taps is a tap too.
        gestureDetector.setOnDoubleTapListener(null);
    }

    /**
     * Adds the listener in place of the one this method added last (kept in the recycler's tag), so
     * a menu or list that is rebuilt on every opening, reset or refresh keeps one listener and a
     * tap runs once.
     */
    public static void replaceItemListener(RecyclerView recycler, RecyclerView.OnItemTouchListener listener) {
        // The tag is removed as a listener only if it is one; a tag of another type is simply
        // overwritten.
        if (recycler.getTag() instanceof RecyclerView.OnItemTouchListener) {
            recycler.removeOnItemTouchListener((RecyclerView.OnItemTouchListener) recycler.getTag());
        }
        // The tag now belongs to this method, so other code must not use this RecyclerView's tag
        // for anything else.
        recycler.setTag(listener);
        recycler.addOnItemTouchListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only events over a row, because the check short-circuits.
        // getChildAdapterPosition can return NO_POSITION while rows are being laid out.
        if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            clickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false leaves the RecyclerView and its rows to handle the event as usual.
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so no event stream is handed
     * here.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
