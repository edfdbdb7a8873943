/*
 * A mutable x/y pair; set overwrites both values, so one instance can be reused from event to
 * event.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

/**
 * A point of a gesture, in screen pixels.
 */
class TouchPoint {
    public float x;
    public float y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
