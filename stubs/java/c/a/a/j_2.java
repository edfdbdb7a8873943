package c.a.a;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Stand-in for the zoom/double-tap helper the post rows use (not served here), under the short
 * names the code calls: new j_2.a(activity).f(view) target, .d(immersive) hide the system bars
 * while zooming, .c(listener) double-tap listener, .a(animate) animate back, .e() register.
 * Pinching scales the view (1x to 4x); on release it goes back to 1x. A double tap calls the
 * listener with the view.
 */
public class j_2 {

    /** Told of a double tap on the target view. */
    public interface b {
        void a(View view);
    }

    public static class a {
        private final Activity activity;
        private View target;
        private boolean immersive = true;
        private boolean animate = true;
        private b doubleTapListener;

        public a(Activity activity) {
            this.activity = activity;
        }

        public a f(View target) {
            this.target = target;
            return this;
        }

        public a d(boolean immersive) {
            this.immersive = immersive;
            return this;
        }

        public a c(b listener) {
            this.doubleTapListener = listener;
            return this;
        }

        public a a(boolean animate) {
            this.animate = animate;
            return this;
        }

        public void e() {
            GestureDetector taps = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapListener != null) doubleTapListener.a(target);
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
