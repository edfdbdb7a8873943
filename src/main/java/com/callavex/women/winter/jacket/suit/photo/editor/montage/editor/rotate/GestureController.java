/*
 * Turns touch gestures into a position, rotation and scale for a gradient mask and its overlay.
 * One-finger moves translate, two-finger moves rotate and scale, and a tap moves the centre to the
 * tap point. Each change goes through applyTransform to the MaskedImageView, which redraws with
 * the primary bitmap (mask type 0) while a gesture runs and with the secondary bitmap (type 1)
 * once it ends. The mode field links playAnimation to the shared listener: playAnimation stores
 * the next mode and the listener's start and end callbacks read it to choose redraws and overlay
 * visibility. setup must run before show or any touch event, since it supplies the views, bitmaps
 * and animations the other methods use.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

public class GestureController {

    /**
     * Each configured animation gets its own instance, but every callback goes to the outer
     * controller. So what happens depends on the mode in force when the callback fires, not on
     * which animation fired it.
     */
    class AnimationStateListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            finishAnimation();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            startAnimation();
        }
    }

    private Animation alphaInAnimation;
    private float rotation;
    private float scale;
    private final Context context;
    /**
     * Divisor for the next scale step; set when a second finger lands and updated after each
     * two-finger move.
     */
    private double lastSpacing;
    private final TouchPoint rawDown;
    private final TouchPoint firstPointer;
    private final TouchPoint secondPointer;
    /**
     * The value (-1, -1) marks that a finger was lifted, so the next move only re-bases instead of
     * shifting the offset.
     */
    private final TouchPoint lastRawPosition;
    private final TouchPoint firstStart;
    private final TouchPoint secondStart;
    private final TouchPoint offset;
    private Animation photoInAnimation;
    private Animation photoOutAnimation;
    private Bitmap secondaryBitmap;
    private Bitmap primaryBitmap;
    private boolean isDragging;
    /**
     * Holds 1, 2 or 3, written by playAnimation and read by the listener callbacks.
     */
    private int mode;
    private MaskedImageView maskView;
    private OverlayView overlayView;

    public GestureController(Context context) {
        this.rawDown = new TouchPoint();
        this.firstPointer = new TouchPoint();
        this.secondPointer = new TouchPoint();
        this.lastRawPosition = new TouchPoint();
        this.firstStart = new TouchPoint();
        this.secondStart = new TouchPoint();
        this.offset = new TouchPoint();
        this.context = context;
        // The centre starts at half the value from getScreenSize and the scale at 0.375 of it,
        // e.g. 1080 gives offset (540, 540) and scale 405.
        int screenDim = GeometryUtils.getScreenSize(context);
        this.offset.set(screenDim / 2, screenDim / 2);
        this.rotation = 0.0f;
        this.scale = screenDim * 0.375f;
    }

    /**
     * Mode 1 chains a fade-out under mode 3, so a tap or show() fades the overlay in and then out.
     * Modes 2 and 3 redraw and then hide the overlay.
     */
    private void finishAnimation() {
        switch (this.mode) {
            case 1:
                playAnimation(this.overlayView, this.photoOutAnimation, 3);
                return;
            case 2:
                applyTransform(0);
                this.overlayView.setVisibility(View.GONE);
                return;
            case 3:
                applyTransform(1);
                this.overlayView.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    /**
     * Modes 1 and 2 make the overlay visible. Mode 3 only redraws and leaves visibility as it is.
     */
    private void startAnimation() {
        switch (this.mode) {
            case 1:
                applyTransform(0);
                break;
            case 2:
                break;
            case 3:
                applyTransform(0);
                return;
            default:
                return;
        }
        this.overlayView.setVisibility(View.VISIBLE);
    }

    private void loadAnimations() {
        this.alphaInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.wwjalpha_in);
        this.photoInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.wwjphoto_alpha_in);
        this.photoOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.wwjphoto_alpha_out);
        configureAnimation(this.photoInAnimation);
        configureAnimation(this.alphaInAnimation);
        configureAnimation(this.photoOutAnimation);
    }

    /**
     * fillAfter with fillEnabled keeps an animation's final alpha applied after it ends, so a
     * fade-out stays hidden until the next animation starts.
     */
    private void configureAnimation(Animation anim) {
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new AnimationStateListener());
    }

    /**
     * The mask is redrawn first and the overlay then gets the same offset, rotation and scale. An
     * exception, such as one from being called before setup, is printed rather than thrown.
     */
    private void applyTransform(int maskType ) {
        try {
            this.maskView.drawGradientMask(maskType , this.offset.x, this.offset.y, this.rotation, this.scale, this.primaryBitmap, this.secondaryBitmap);
            this.maskView.invalidate();
            this.overlayView.setTransform(this.offset.x, this.offset.y, this.rotation, this.scale);
            this.overlayView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playAnimation(View view, Animation anim, int nextMode) {
        try {
            // The mode is stored before starting so the listener callbacks for this animation see
            // the new mode.
            this.mode = nextMode;
            view.startAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns true, so every event of the gesture keeps coming here.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastRawPosition.x = motionEvent.getRawX();
                this.lastRawPosition.y = motionEvent.getRawY();
                this.firstStart.x = motionEvent.getX(0);
                this.firstStart.y = motionEvent.getY(0);
                if (motionEvent.getPointerCount() >= 2) {
                    this.secondStart.x = motionEvent.getX(1);
                    this.secondStart.y = motionEvent.getY(1);
                }
                // A single-finger down clears isDragging so the matching up can tell a tap from a
                // drag.
                if (motionEvent.getPointerCount() == 1) {
                    this.isDragging = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (motionEvent.getPointerCount() == 1) {
                    // A drag ends with a fade-out in mode 3 and an immediate redraw from the
                    // secondary bitmap. A tap instead moves the centre to the raw tap point and
                    // fades in under mode 1.
                    if (this.isDragging) {
                        playAnimation(this.overlayView, this.photoOutAnimation, 3);
                        applyTransform(1);
                        break;
                    }
                    this.offset.x = motionEvent.getRawX();
                    this.offset.y = motionEvent.getRawY();
                    playAnimation(this.overlayView, this.alphaInAnimation, 1);
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the first move after a finger lifts reaches this branch; it records a fresh
                // base so the offset does not jump.
                if (this.lastRawPosition.x == -1.0f && this.lastRawPosition.y == -1.0f) {
                    this.lastRawPosition.x = motionEvent.getRawX();
                    this.lastRawPosition.y = motionEvent.getRawY();
                    break;
                }
                // True only when exactly two pointers are down; three or more fall through to the
                // drag branch below.
                if (!(motionEvent.getPointerCount() == 1 || motionEvent.getPointerCount() != 2)) {
                    this.isDragging = true;
                    this.firstPointer.x = motionEvent.getX(0);
                    this.firstPointer.y = motionEvent.getY(0);
                    this.secondPointer.x = motionEvent.getX(1);
                    this.secondPointer.y = motionEvent.getY(1);
                    // angle between the previous and the current two-finger vector, signed by their cross product
                    float x1 = this.secondStart.x - this.firstStart.x;
                    float y1 = this.secondStart.y - this.firstStart.y;
                    double norm1 = Math.sqrt((x1 * x1) + (y1 * y1));
                    float x2 = this.secondPointer.x - this.firstPointer.x;
                    float y2 = this.secondPointer.y - this.firstPointer.y;
                    double innerp = (x1 * x2) + (y1 * y2);
                    innerp /= norm1;
                    double norm2 = Math.sqrt((x2 * x2) + (y2 * y2));
                    innerp /= norm2;
                    // innerp is clamped to 0..1, so acos gives 0..90 degrees, and dividing by
                    // acos(-1), which is pi, converts radians to degrees. Example: (100,0) then
                    // (0,100) gives innerp 0, so 90 degrees, and a positive cross product keeps it
                    // positive.
                    float angle = (float) ((((float) Math.acos(Math.max(Math.min(innerp, 1.0d), 0.0d))) * 180.0f) / Math.acos(-1.0d));
                    if ((x1 * y2) - (x2 * y1) < 0.0f) {
                        angle = -angle;
                    }
                    this.rotation += angle;
                    // Wraps the angle into 0..360, e.g. 350 + 20 = 370 becomes 10 and -5 becomes
                    // 355.
                    while (this.rotation > 360.0f) {
                        this.rotation -= 360.0f;
                    }
                    while (this.rotation < 0.0f) {
                        this.rotation += 360.0f;
                    }
                    double spacing = GeometryUtils.getSpacing(motionEvent);
                    // Scales by the ratio of the new spacing to the previous one, e.g. 405 with
                    // spacing going from 200 to 220 gives 445.5, then floored at 40.
                    this.scale = (float) (spacing / this.lastSpacing * this.scale);
                    this.scale = Math.max(this.scale, 40.0f);
                    applyTransform( 0);
                    this.lastSpacing = spacing;
                    // The current pointers become the baseline, so the next move measures only the
                    // incremental rotation.
                    this.firstStart.x = this.firstPointer.x;
                    this.firstStart.y = this.firstPointer.y;
                    this.secondStart.x = this.secondPointer.x;
                    this.secondStart.y = this.secondPointer.y;
                    break;
                }
                this.rawDown.x = motionEvent.getRawX();
                this.rawDown.y = motionEvent.getRawY();
                // The first move of a drag starts the fade-in under mode 2, which shows the
                // overlay at start and redraws and hides it at the end.
                if (!this.isDragging) {
                    this.isDragging = true;
                    playAnimation(this.overlayView, this.alphaInAnimation,2);
                }
                this.rawDown.x = motionEvent.getRawX();
                this.rawDown.y = motionEvent.getRawY();
                // Adds the raw movement since the last event, e.g. from (100,200) to (110,195)
                // moves the offset by +10, -5.
                this.offset.x += this.rawDown.x - this.lastRawPosition.x;
                this.offset.y += this.rawDown.y - this.lastRawPosition.y;
                this.lastRawPosition.x = this.rawDown.x;
                this.lastRawPosition.y = this.rawDown.y;
                applyTransform(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A newly landed finger resets the rotation baseline and the spacing divisor, so
                // the first two-finger move starts from here.
                this.firstStart.x = motionEvent.getX(0);
                this.firstStart.y = motionEvent.getY(0);
                if (motionEvent.getPointerCount() >= 2) {
                    this.secondStart.x = motionEvent.getX(1);
                    this.secondStart.y = motionEvent.getY(1);
                    this.lastSpacing = GeometryUtils.getSpacing(motionEvent);
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                this.lastRawPosition.x = -1.0f;
                this.lastRawPosition.y = -1.0f;
                break;
        }
        return true;
    }

    /**
     * Must run before show or any touch event. The secondary bitmap comes before the primary one
     * in the parameter order.
     */
    public void setup(MaskedImageView maskedImageView, OverlayView overlayView,
            Bitmap secondary, Bitmap primary ) {
        this.maskView = maskedImageView;
        this.overlayView = overlayView;
        this.secondaryBitmap = secondary;
        this.primaryBitmap = primary;
        loadAnimations();
    }

    /**
     * Mode 1 makes the overlay's fade-in chain into a fade-out through finishAnimation.
     */
    public void show() {
        this.maskView.setVisibility(View.VISIBLE);
        playAnimation(this.overlayView, this.photoInAnimation,1);
    }
}
