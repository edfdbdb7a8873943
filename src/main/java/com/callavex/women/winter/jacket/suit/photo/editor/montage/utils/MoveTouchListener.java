/*
 * Applies a gesture directly to the view it listens on, keeping only the last finger point and the
 * values saved when the second finger lands. One finger drags; with two or more, scale and
 * rotation are recomputed on each move from those saved values instead of being added step by
 * step. It always returns true, so the view receives the whole gesture.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drag (one finger), pinch-zoom and rotate (two fingers) of the view it is set on, through its
 * translation, scale and rotation. Finger positions arrive in the view's own (transformed)
 * coordinates: a point under a finger that the view follows stays put, and the view's matrix turns
 * local distances and angles into the parent's.
 */
public class MoveTouchListener implements View.OnTouchListener {
    private float lastX;
    private float lastY;
    private float startSpan;
    private float startAngle;
    private float startScale;
    private float startRotation;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The finger distance arrives in the view's scaled coordinates, so it is
                // multiplied by the scale to get parent pixels: a local 100 at scale 2 is 200.
                startSpan = span(event) * view.getScaleX();
                // Adding the view's rotation turns the local finger angle into the parent's angle.
                startAngle = angle(event) + view.getRotation();
                startScale = view.getScaleX();
                startRotation = view.getRotation();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (startSpan > 0) {
                        // Clamped at 0.1 so the view can never shrink to nothing; start scale 1
                        // with the parent span growing from 200 to 300 gives 1.5.
                        float scale = Math.max(0.1f, startScale * span(event) * view.getScaleX() / startSpan);
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                    view.setRotation(startRotation + angle(event) + view.getRotation() - startAngle);
                } else {
                    // lastX and lastY stay unchanged, because a finger the view follows stays at
                    // the same local point.
                    float[] delta = {event.getX() - lastX, event.getY() - lastY};
                    // mapVectors applies the matrix's scale and rotation but not its translation,
                    // turning the local finger step into a parent step.
                    view.getMatrix().mapVectors(delta);
                    view.setTranslationX(view.getTranslationX() + delta[0]);
                    view.setTranslationY(view.getTranslationY() + delta[1]);
                }
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
