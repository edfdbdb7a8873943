package com.ablanco.zoomy;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Stand-in for Zoomy, the pinch-to-zoom library the post rows use (not served here), with the
 * members the code calls: new Zoomy.Builder(activity).target(view), enableImmersiveMode(..) hides
 * the system bars while zooming, doubleTapListener(..), animateZooming(..) animates back,
 * register(). Pinching scales the view (1x to 4x); on release it goes back to 1x. A double tap
 * calls the listener with the view.
 */
public class Zoomy {

    /**
     * Unlike the library's Builder, this one has no tapListener, longPressListener or zoomListener
     * options.
     */
    public static class Builder {
        private final Activity activity;
        private View target;
        private boolean immersive = true;
        private boolean animate = true;
        private DoubleTapListener doubleTapListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder enableImmersiveMode(boolean immersive) {
            this.immersive = immersive;
            return this;
        }

        public Builder doubleTapListener(DoubleTapListener listener) {
            this.doubleTapListener = listener;
            return this;
        }

        public Builder animateZooming(boolean animate) {
            this.animate = animate;
            return this;
        }

        public void register() {
            GestureDetector taps = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapListener != null) doubleTapListener.onDoubleTap(target);
                    return true;
                }
            });
            ScaleGestureDetector pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = Math.max(1f, Math.min(4f, target.getScaleX() * detector.getScaleFactor()));
                    target.setScaleX(scale);
                    target.setScaleY(scale);
                    if (immersive) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    return true;
                }
            });
            target.setOnTouchListener((view, event) -> {
                pinch.onTouchEvent(event);
                taps.onTouchEvent(event);
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && view.getScaleX() != 1f) {
                    if (animate) {
                        view.animate().scaleX(1f).scaleY(1f).start();
                    } else {
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    }
                    if (immersive) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                return true;
            });
        }
    }
}
