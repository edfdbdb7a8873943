/*
 * Keeps state across events. ACTION_DOWN and ACTION_POINTER_UP store a finger position, and
 * ACTION_POINTER_DOWN takes the starting span and scale. ACTION_MOVE then rescales by the span
 * ratio when two or more fingers are down, or pans by the finger's offset when one is.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Pinch-zoom (0.5× to 8×) and one-finger pan of the view it is set on, through its scale and
 * translation. Finger positions are read in the view's own (transformed) coordinates, so a point
 * under a finger that follows the view stays put, and screen distances are these times the scale.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private float lastX;
    private float lastY;
    private float startSpan;
    private float startScale;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The span in view coordinates times the scale gives the span on screen; 100 view
                // px at scale 2 is 200 screen px.
                startSpan = span(event) * view.getScaleX();
                startScale = view.getScaleX();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pan goes on with the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // startSpan is zero only before the first second finger lands; the check also
                    // guards the division.
                    if (startSpan > 0) {
                        // Applies the ratio of screen spans to the starting scale. Starting at
                        // scale 2 with a 200 px screen span, a view span of 150 at scale 2 is 300
                        // px on screen, so the scale becomes 3.
                        float scale = startScale * span(event) * view.getScaleX() / startSpan;
                        // Clamped after the ratio, so pinching past a bound stops the scale there.
                        scale = Math.max(0.5f, Math.min(8f, scale));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                } else {
                    // lastX and lastY stay fixed during a pan, because the view moves under the
                    // finger. Each event's offset is the slide since the view last moved, times
                    // the scale to give screen pixels.
                    view.setTranslationX(view.getTranslationX() + (event.getX() - lastX) * view.getScaleX());
                    view.setTranslationY(view.getTranslationY() + (event.getY() - lastY) * view.getScaleY());
                }
                break;
        }
        // Returns true for every event, so the view keeps getting the rest of the gesture.
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }
}
