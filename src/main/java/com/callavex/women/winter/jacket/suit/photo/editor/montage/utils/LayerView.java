/*
 * Base for sticker and text layers: the constructor inflates the subclass's layout, which must
 * contain fl_border and iv_close, and wires the close button to onClose. onTouchEvent turns
 * touches into drag, pinch-scale and twist-rotate by changing the view's translation, scale and
 * rotation, then reports rotation through onRotated and taps through onTap. A tap is a down and up
 * with no second finger and no movement past the touch slop. Subclasses decide what selection and
 * removal do; showBorder is the shared way to show or hide the selected look.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

/**
 * A layer over the editor's picture: one finger drags it, two fingers scale and rotate it, a tap
 * selects it (border and close button shown) and the close button removes it.
 */
abstract class LayerView extends RelativeLayout {

    public boolean isSelected;
    final LayoutConfig layoutConfig;
    final FrameLayout border;
    final ImageView close;
    private final int touchSlop;
    /**
     * Last finger position in parent coordinates, and the last distance and angle between the
     * first two fingers.
     */
    private float lastX, lastY, lastSpan, lastAngle;
    /**
     * Once true, the gesture can no longer end as a tap, and later moves skip the slop check.
     */
    private boolean moved;

    LayerView(Context context, LayoutConfig layoutConfig, int layout) {
        super(context);
        this.layoutConfig = layoutConfig;
        inflate(context, layout, this);
        border = findViewById(R.id.fl_border);
        close = findViewById(R.id.iv_close);
        close.setOnClickListener(v -> onClose());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The side new layers start at. */
    int layerSize() {
        // 120dp is used when no LayoutConfig was given.
        return layoutConfig != null ? layoutConfig.layerSize() : (int) (120 * getResources().getDisplayMetrics().density);
    }

    abstract void onClose();

    abstract void onTap();

    /** Called with the new rotation when a gesture has turned the layer. */
    void onRotated(float rotation) {
    }

    void showBorder(boolean show) {
        border.setBackgroundResource(show ? R.drawable.wwjlayer_border : 0);
        close.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Worked out in the parent's coordinates, which the layer's own moves do not change.
        MotionEvent ev = MotionEvent.obtain(event);
        ev.transform(getMatrix());
        // getMatrix covers translation, scale and rotation but not the layout position, so left
        // and top are added to reach parent coordinates.
        ev.offsetLocation(getLeft(), getTop());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = span(ev);
                lastAngle = angle(ev);
                // A second finger means the gesture is never treated as a tap.
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1) {
                    float span = span(ev), angle = angle(ev);
                    // Skipped when both fingers started on the same spot, which would divide by
                    // zero; a span going from 200 to 220 multiplies the scale by 1.1.
                    if (lastSpan > 0) {
                        setScaleX(getScaleX() * span / lastSpan);
                        setScaleY(getScaleY() * span / lastSpan);
                    }
                    setRotation(getRotation() + angle - lastAngle);
                    onRotated(getRotation());
                    lastSpan = span;
                    lastAngle = angle;
                } else if (moved || Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > touchSlop) {
                    setTranslationX(getTranslationX() + ev.getX() - lastX);
                    setTranslationY(getTranslationY() + ev.getY() - lastY);
                    lastX = ev.getX();
                    lastY = ev.getY();
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag continues with the finger that stays down, so the last position jumps
                // to it and the layer does not leap on the next move.
                int rest = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(rest);
                lastY = ev.getY(rest);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    onTap();
                    performClick();
                }
                break;
        }
        // Frees the copy made by obtain; the original event belongs to the caller.
        ev.recycle();
        // Always true, so the layer receives the rest of every gesture that starts on it.
        return true;
    }

    private static float span(MotionEvent ev) {
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    private static float angle(MotionEvent ev) {
        return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
    }
}
