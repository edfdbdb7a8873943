/*
 * A view whose transform comes from outside through setTransform. onDraw turns the canvas about
 * the band's centre and draws four horizontal lines: a 3 px pair at ±scale/2 and a 1 px pair at
 * ±scale/4. setTransform does not invalidate, so the caller must ask for a redraw after calling
 * it.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Guide lines over the focus picture: the edges of the sharp band (solid) and the edges of its
 * fully sharp middle (thin), turned with the band.
 */
public class OverlayView extends View {
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float rotation;
    /**
     * Stays zero until the first setTransform call, which keeps onDraw from drawing anything.
     */
    private float scale;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgePaint.setColor(Color.WHITE);
        edgePaint.setStrokeWidth(3.0f);
        innerPaint.setColor(Color.WHITE);
        innerPaint.setStrokeWidth(1.0f);
    }

    /** The band's centre (x, y), its turn in degrees and its width, in the gesture's pixels. */
    public void setTransform(float x, float y, float rotation, float scale) {
        this.centerX = x;
        this.centerY = y;
        this.rotation = rotation;
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scale <= 0) return;
        // Lines long enough to cross the whole view at any turn.
        float half = getWidth() + getHeight();
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);
        // With scale 200 and centre y 500, the solid lines sit at y 400 and 600 and the thin ones
        // at 450 and 550, before the turn is applied.
        canvas.drawLine(centerX - half, centerY - scale / 2, centerX + half, centerY - scale / 2, edgePaint);
        canvas.drawLine(centerX - half, centerY + scale / 2, centerX + half, centerY + scale / 2, edgePaint);
        canvas.drawLine(centerX - half, centerY - scale / 4, centerX + half, centerY - scale / 4, innerPaint);
        canvas.drawLine(centerX - half, centerY + scale / 4, centerX + half, centerY + scale / 4, innerPaint);
        // restore undoes the turn, so later drawing on this canvas is not rotated.
        canvas.restore();
    }
}
