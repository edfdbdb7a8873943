/*
 * Stops a RecyclerView drag whose finger motion runs mostly across the view's single scroll axis.
 * As a touch listener it records where the tracked pointer went down and how far it moved, without
 * ever intercepting. As a scroll listener it checks those deltas when the state goes from idle to
 * dragging, and calls stopScroll if the motion was more across the axis than along it.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

final class SingleDirectionScrollListener extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {
    private int deltaX;
    private int deltaY;
    private int downX;
    private int downY;
    private int pointerId = -1;
    private int scrollState;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.pointerId = motionEvent.getPointerId(0);
                // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
                // pixel.
                this.downX = (int) (motionEvent.getX() + 0.5f);
                this.downY = (int) (motionEvent.getY() + 0.5f);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = motionEvent.findPointerIndex(this.pointerId);
                // The deltas freeze once dragging has begun, keeping the values seen just before
                // the drag. A pointer that is no longer present gives index -1 and is skipped.
                if (index >= 0 && this.scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    int x = (int) (motionEvent.getX(index) + 0.5f);
                    int y = (int) (motionEvent.getY(index) + 0.5f);
                    this.deltaX = x - this.downX;
                    this.deltaY = y - this.downY;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger becomes the tracked pointer, and the deltas are then measured from
                // its position.
                index = motionEvent.getActionIndex();
                this.pointerId = motionEvent.getPointerId(index);
                this.downX = (int) (motionEvent.getX(index) + 0.5f);
                this.downY = (int) (motionEvent.getY(index) + 0.5f);
                break;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int lastState = this.scrollState;
        this.scrollState = newState;
        if (lastState == RecyclerView.SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm != null) {
                boolean canScrollHorizontally = lm.canScrollHorizontally();
                boolean canScrollVertically = lm.canScrollVertically();
                // Only layouts that scroll on exactly one axis are checked. In a horizontal list,
                // deltaX 5 with deltaY 20 stops the scroll, while deltaX 20 with deltaY 5 lets it
                // continue.
                if (canScrollHorizontally != canScrollVertically) {
                    if (!((canScrollHorizontally && Math.abs(this.deltaY) > Math.abs(this.deltaX))
                            || (canScrollVertically && Math.abs(this.deltaX) > Math.abs(this.deltaY)))) {
                        return;
                    }
                    recyclerView.stopScroll();
                }
            }
        }
    }
}
