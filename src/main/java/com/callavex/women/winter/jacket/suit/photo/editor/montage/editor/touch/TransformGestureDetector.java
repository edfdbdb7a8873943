/*
 * The owner's touch listener feeds this class. ACTION_POINTER_DOWN with exactly two pointers reads
 * the fingers and asks the callback whether to start. While a gesture runs, ACTION_MOVE rereads
 * the fingers and calls onScale. Lifting any finger ends the gesture. The getters return values
 * from the last read, and the span vector is one shared instance that each read overwrites.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger gesture reader: focus (midpoint of the fingers), span vector (first to second finger)
 * and scale factor (current span / span of the reference event). The reference is the event that
 * began the gesture, and moves on to the current event only when onScale returns true.
 */
public class TransformGestureDetector {

    public abstract static class TransformGestureCallback {
        public abstract boolean onScaleBegin(View view, TransformGestureDetector detector);

        public abstract boolean onScale(View view, TransformGestureDetector detector);
    }

    private final TransformGestureCallback callback;
    private final AngleTracker spanVector = new AngleTracker();
    private boolean inProgress;
    private float focusX;
    private float focusY;
    private float currentSpan;
    private float referenceSpan;

    public TransformGestureDetector(TransformGestureCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a gesture; a third finger landing does not restart
                // it.
                if (event.getPointerCount() == 2) {
                    read(event);
                    // Reference and current span are equal here, so getScaleFactor reads 1 inside
                    // onScaleBegin.
                    referenceSpan = currentSpan;
                    inProgress = callback.onScaleBegin(view, this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Still reads pointers 0 and 1 when more fingers are down.
                if (inProgress && event.getPointerCount() >= 2) {
                    read(event);
                    if (callback.onScale(view, this)) {
                        // Returning true makes each factor relative to the previous event;
                        // returning false keeps measuring from the start. Spans 100 → 150 → 200
                        // give factors 1.5 then 1.33 if consumed, or 1.5 then 2.0 if not.
                        referenceSpan = currentSpan;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any one finger ends the gesture, even with two still down. Only a
                // POINTER_DOWN that brings the count to exactly two starts a new one.
                inProgress = false;
                break;
        }
        // Always returns true, so an owner that returns this value keeps getting the rest of the
        // event stream.
        return true;
    }

    private void read(MotionEvent event) {
        // The vector points from finger 0 to finger 1, and the focus is their midpoint.
        spanVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        currentSpan = spanVector.length();
        focusX = (event.getX(0) + event.getX(1)) / 2;
        focusY = (event.getY(0) + event.getY(1)) / 2;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public AngleTracker getCurrentSpanVector() {
        // Returns the shared instance, not a copy; a caller that keeps it past this event must
        // copy it.
        return spanVector;
    }

    public float getScaleFactor() {
        // A zero reference span, with both fingers on one spot, gives 1 instead of dividing by
        // zero.
        return referenceSpan > 0 ? currentSpan / referenceSpan : 1f;
    }
}
