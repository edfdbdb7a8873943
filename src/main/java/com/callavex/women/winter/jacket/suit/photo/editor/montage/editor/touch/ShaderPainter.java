/*
 * showLoupe stores the paint, radius and side, then invalidates; onDraw draws the circle only
 * while the loupe is visible and a paint is set.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Overlay that shows the eraser's magnifier: a circle filled with the paint's shader, 75 dp from
 * the top and from the left or right edge of the screen (where MagicEraserView moves the
 * magnified point).
 */
public class ShaderPainter extends View {
    private Paint loupePaint;
    private int radius;
    private boolean visible;
    /**
     * Defaults to the left; every showLoupe call overwrites it.
     */
    private boolean leftSide = true;

    public ShaderPainter(Context context) {
        super(context);
    }

    /** The last argument is not used by this overlay. */
    public void showLoupe(Paint paint, int radius, boolean visible, boolean leftSide, boolean unused) {
        this.loupePaint = paint;
        this.radius = radius;
        this.visible = visible;
        this.leftSide = leftSide;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing when hidden or before any paint has been given.
        if (!visible || loupePaint == null) {
            return;
        }
        float margin = BitmapUtils.dpToPx(getContext(), 75);
        // The right-hand position is measured from the display width, not this view's own width.
        // With width 1080 and a 197 px margin, the centre x is 883.
        float centerX = leftSide ? margin : getResources().getDisplayMetrics().widthPixels - margin;
        canvas.drawCircle(centerX, margin, radius, loupePaint);
    }
}
