/*
 * Extends PointF, so a span vector can be set and measured with the inherited methods; the static
 * getAngle compares two of them.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.graphics.PointF;

/**
 * A two-finger span vector, kept to measure how far the fingers turned.
 */
public class AngleTracker extends PointF {

    /** The signed angle in degrees that turns `from` onto `to`. */
    public static float getAngle(AngleTracker from, AngleTracker to) {
        double angle = Math.atan2(to.y, to.x) - Math.atan2(from.y, from.x);
        // The difference of two atan2 values can reach ±2π, and wrapping keeps the result within
        // −180..180°. For example, going from 170° to −170° gives −340°, which becomes 20°.
        if (angle > Math.PI) angle -= 2 * Math.PI;
        if (angle < -Math.PI) angle += 2 * Math.PI;
        return (float) Math.toDegrees(angle);
    }
}
