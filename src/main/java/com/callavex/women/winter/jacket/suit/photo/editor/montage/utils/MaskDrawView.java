/*
 * Shows a source bitmap that the user can either pan, pinch-zoom and rotate, or paint over with a
 * round brush, and keeps undo and redo lists of strokes. The toggled flag picks the touch role.
 * When it is true, touches build a smoothed Path that is drawn into an offscreen copy of the
 * bitmap through inverseMatrix and saved as a StrokeRecord on lift. When it is false, gestures
 * change imageMatrix. onDraw shows the copy through imageMatrix with a colour filter and a brush
 * cursor. setBitmap runs from onSizeChanged, so drawing works only after the first layout.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MaskDrawView extends View {
    public Paint dotPaint;
    private final Matrix cursorMatrix;
    public Matrix savedMatrix;
    public Matrix imageMatrix;
    public boolean showCursor;
    public Bitmap mainBitmap;
    public Context viewContext;
    public Paint circlePaint;
    public Paint strokePaint;
    public Matrix inverseMatrix;
    /**
     * Brush radius in view pixels. The stroke width, the cursor circle and the cursor image are
     * all sized from it.
     */
    public float brushRadius;
    public float currentAngle;
    public Context baseContext;
    /**
     * Half of the view size, set in onSizeChanged. setBitmap scales the image to cover this
     * half-size area.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * When true, touches paint strokes; when false, touches pan, zoom and rotate the image.
     */
    boolean toggled;
    Path currentPath;
    /**
     * Strokes shown on the mask, oldest first. undo moves the last one to undoneStrokes and redo
     * moves it back.
     */
    ArrayList<StrokeRecord> strokes;
    ArrayList<StrokeRecord> undoneStrokes;
    /**
     * Draws into mainBitmap. It is null until setBitmap succeeds; until then redrawStrokes does
     * nothing, because its NullPointerException is caught.
     */
    Canvas canvas;
    private Bitmap baseBitmap;
    private float lastX;
    private float lastY;
    float touchX;
    float touchY;
    int touchState;
    PointF startPoint;
    PointF midPoint;
    public int cursorOffset;
    float spacing;
    /**
     * Positions of the first two pointers, captured when a second finger goes down and cleared
     * when any pointer lifts. With exactly two pointers down, rotation runs only while this is
     * non-null.
     */
    float[] pointerCoords;
    float startAngle;
    float pinchDistance;
    float rotationAngle;
    float cursorScale;
    private final Bitmap cursorBitmap;
    float circleX;
    float circleY;
    /**
     * Multiplier for the red, green and blue channels in onDraw's colour matrix. set_contrast maps
     * a progress of 100 to 1.0.
     */
    private float contrast;
    /**
     * Offset added to each colour channel in onDraw. ColorMatrix offsets are on the 0 to 255
     * scale, so the fixed 1.0 adds one unit.
     */
    private final float brightness;
    private final Bitmap sourceImage;
    public boolean touchEnabled;
    /**
     * 0 is idle, 1 is one-finger pan and 2 is pinch. The mode is chosen on down events and reset
     * to 0 when any pointer lifts.
     */
    private int touchMode;
    float extraOffset;

    public MaskDrawView(Context context, Bitmap sourceImage) {
        super(context);
        strokes = new ArrayList<>();
        undoneStrokes = new ArrayList<>();
        touchEnabled = true;
        showCursor = true;
        touchMode = 0;
        currentAngle = 0;
        baseContext = context;
        toggled = true;
        viewContext = context;
        imageMatrix = new Matrix();
        savedMatrix = new Matrix();
        touchState = 0;
        startPoint = new PointF();
        midPoint = new PointF();
        spacing = 1;
        pointerCoords = null;
        startAngle = 0.0f;
        extraOffset = 0.0f;
        cursorOffset = 30;
        brushRadius = 35.0f;
        this.sourceImage = sourceImage;
        cursorScale = 0.0f;
        touchX = 0.0f;
        touchY = 0.0f;
        contrast = 1.0f;
        brightness = 1.0f;
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width equals the brush diameter, so a stroke matches the cursor circle. It is
        // set only here, so later changes to brushRadius do not change it.
        strokePaint.setStrokeWidth(brushRadius * 2);
        strokePaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3.0f);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.md_red_700));
        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(3.0f);
        dotPaint.setColor(ContextCompat.getColor(context, R.color.green));
        currentPath = new Path();
        // The cursor image is rescaled on each frame in onDraw to the brush diameter.
        cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wwjimg_blank);
        cursorMatrix = new Matrix();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // When showCursor is false, touchX and touchY keep their last values, so the stroke point
        // x, y below does not follow the finger.
        if (showCursor) {
            touchX = event.getX();
            touchY = event.getY();
        }
        // Strokes are drawn cursorOffset pixels above the finger.
        float x = touchX;
        float y = touchY - cursorOffset;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // In move mode the current matrix and the down position are saved, and later moves
                // are applied relative to both.
                if (!toggled) {
                    savedMatrix.set(imageMatrix);
                    startPoint.set(event.getX(), event.getY());
                    touchMode = 1;
                    touchState = 1;
                } else {
                    // Starting a new stroke discards the redo list, so redo cannot bring back
                    // strokes undone before it.
                    if (!undoneStrokes.isEmpty()) {
                        undoneStrokes.clear();
                    }
                    startStroke(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
                // The stroke is stored only while painting with the cursor shown. Otherwise the
                // path is left in place until the next startStroke resets it.
                if (toggled && showCursor) {
                    finishStroke();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!toggled && touchEnabled) {
                    if (touchMode == 1) { // One finger panning
                        imageMatrix.set(savedMatrix);
                        // Translate the image based on the finger's movement.
                        float dx = event.getX() - startPoint.x;
                        float dy = event.getY() - startPoint.y;
                        // Example: a finger that went down at (100,200) and is now at (130,180)
                        // adds a translation of (30,-20) on top of the saved matrix.
                        imageMatrix.postTranslate(dx, dy);
                    } else if (touchMode == 2) { // Pinch zooming and rotating
                        float newDist = getDistance(event);
                        if (newDist > 10f) {
                            imageMatrix.set(savedMatrix);
                            // The scale is a ratio to the spacing measured when the second finger
                            // went down. For example, 200 pixels then and 300 now give scale 1.5
                            // on top of savedMatrix. Distances of 10 pixels or less skip this
                            // step.
                            float scale = newDist / spacing;
                            // Scale around the midpoint between the two fingers
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }
                        // Rotate while two tracked pointers or three pointers are down
                        if ((pointerCoords != null && event.getPointerCount() == 2)
                                || event.getPointerCount() == 3) {
                            float newAngle = getAngle(event);
                            currentAngle = newAngle;
                            // Calculate the rotation difference.
                            float rotationDelta = newAngle - startAngle;
                            // Retrieve current matrix translation to calculate the pivot point.
                            float[] matrixValues = new float[9];
                            imageMatrix.getValues(matrixValues);
                            float translationX = matrixValues[Matrix.MTRANS_X];
                            float translationY = matrixValues[Matrix.MTRANS_Y];
                            // Pivot is the scaled view centre offset by the current translation.
                            float pivotX = getMeasuredWidth() / 2 * matrixValues[Matrix.MSCALE_X];
                            float pivotY = getMeasuredHeight() / 2 * matrixValues[Matrix.MSCALE_X];
                            imageMatrix.postRotate(rotationDelta, translationX + pivotX, translationY + pivotY);
                        }
                    }
                }
                // Runs in both modes, so the path still gets points while the image moves. onDraw
                // draws that path only while toggled and showCursor are both true.
                addSmoothPoint(x, y);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!toggled && touchEnabled) {
                    // Spacing is measured between pointers 0 and 1. Within 10 pixels, pinch mode
                    // is not entered, but the pointer positions and start angle are still
                    // recorded.
                    spacing = getDistance(event);
                    if (spacing > 10f) {
                        savedMatrix.set(imageMatrix);
                        getMidpoint(midPoint, event);
                        touchMode = 2;
                        touchState = 2;
                    }
                    // Remember both fingers' coordinates; rotation only applies while these are set.
                    pointerCoords = new float[4];
                    pointerCoords[0] = event.getX(0);
                    pointerCoords[1] = event.getX(1);
                    pointerCoords[2] = event.getY(0);
                    pointerCoords[3] = event.getY(1);
                    startAngle = getAngle(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any one finger ends both pan and pinch. They start again only on a new
                // ACTION_DOWN or a new second finger.
                touchMode = 0;
                pointerCoords = null;
                break;
        }

        invalidate();
        // Returning true claims the whole gesture, so later move and up events reach this view.
        return true;
    }


    /**
     * Returns the angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0, and
     * caches it in rotationAngle. Pointer 0 at (100,100) and pointer 1 at (0,0) give 45. With
     * fewer than two pointers, or on an error, it returns the last cached angle.
     */
    private float getAngle(MotionEvent event) {
        try {
            if (event == null || event.getPointerCount() < 2)
                return rotationAngle;
            double radians = Math.atan2(event.getY(0) - event.getY(1),
                    event.getX(0) - event.getX(1));
            rotationAngle = (float) Math.toDegrees(radians);
            double delta = Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1));
            return (float) Math.toDegrees(delta);
        } catch (Exception ex) {
            return rotationAngle;
        }
    }

    /**
     * Returns the Euclidean distance between pointers 0 and 1 and caches it in pinchDistance;
     * pointers at (0,0) and (30,40) give 50. With fewer than two pointers it returns 0, which
     * fails the 10-pixel tests in onTouchEvent.
     */
    @SuppressLint("FloatMath")
    private float getDistance(MotionEvent event) {
        try {
            float x = 0f, y = 0f;
            if (event != null && event.getPointerCount() >= 2) {
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                pinchDistance = (float)Math.sqrt(x * x + y * y);
            }
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception ex) {
            return 0f;
        }
    }

    /**
     * Writes the midpoint of pointers 0 and 1 into the given point, which is then used as the zoom
     * pivot.
     */
    private void getMidpoint(PointF point, MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        point.set(midX, midY);
    }

    /**
     * Adds a quadratic segment only when the point moved at least 4 pixels on an axis. The last
     * point is the control and the midpoint to the new point is the end, which rounds corners.
     * Last (0,0) and new (10,2) add quadTo(0,0,5,1) and make (10,2) the last point. finishStroke
     * later draws a line to that last point.
     */
    private void addSmoothPoint(float x, float y) {
        float deltaX = Math.abs(x - lastX);
        float deltaY = Math.abs(y - lastY);
        if (deltaX >= 4 || deltaY >= 4) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        // The image may have been panned or zoomed since setBitmap, so the stroke maps through
        // the current imageMatrix.
        if (inverseMatrix != null) imageMatrix.invert(inverseMatrix);
        // The reset also drops any points that moves in pan mode added to the path.
        currentPath.reset();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Clears all strokes and both lists, then redraws only the base bitmap. It also turns on
     * painting with the SCREEN blend mode, makes the cursor circle and dot transparent, and sets
     * touchEnabled to false. reset reaches it.
     */
    @SuppressLint("NewApi")
    private void startEditing() {
        setToggle(true);
        touchEnabled = false;
        showCursor = true;
        undoneStrokes.clear();
        strokes.clear();
        circlePaint.setAlpha(0);
        dotPaint.setAlpha(0);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        redrawStrokes();
        invalidate();
    }

    /**
     * Closes the path at the last smoothed point and stores it. StrokeRecord copies the path, the
     * current inverseMatrix and the paint, so a later reset of currentPath or paint change does
     * not alter the saved stroke.
     */
    private void finishStroke() {
        currentPath.lineTo(lastX, lastY);
        strokes.add(new StrokeRecord(currentPath, inverseMatrix, strokePaint));
        currentPath.reset();
    }

    private void setBitmap(Bitmap bitmap) {
        try {
            baseBitmap = bitmap;
            try {
                // If memory runs out, mainBitmap keeps its old value, which is null on the first
                // call, so onDraw shows the no-image text.
                mainBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError outOfMemoryError) {
                return;
            }

            float scaleX = (1.0f * halfWidth) / (1.0f * bitmap.getWidth());
            float scaleY = (1.0f * halfHeight) / (1.0f * bitmap.getHeight());
            // The larger ratio makes the bitmap cover the half-size area on both axes. A 1080x1920
            // view gives a 540x960 half size, and a 1000x1000 bitmap then gets max(0.54, 0.96) =
            // 0.96.
            float scale = Math.max(scaleX, scaleY);
            imageMatrix.setScale(scale, scale);

            canvas = new Canvas(mainBitmap);
            inverseMatrix = new Matrix();
            // inverseMatrix maps view coordinates back to bitmap pixels for strokes; startStroke
            // renews it after any pan or zoom.
            imageMatrix.invert(inverseMatrix);
            // The offscreen copy starts as the bitmap at its own pixel size, and strokes are
            // painted onto it in bitmap coordinates.
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapShader.setLocalMatrix(new Matrix(imageMatrix));
            // A new bitmap drops all strokes and redo entries, which were recorded against the old
            // copy.
            strokes.clear();
            undoneStrokes.clear();
            invalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches the brush to erasing: CLEAR mode removes pixels of the offscreen copy under each
     * stroke, and the cursor circle and dot become fully opaque.
     */
    public void clearMode() {
        setToggle(true);
        touchEnabled = false;
        showCursor = true;
        circlePaint.setAlpha(255);
        dotPaint.setAlpha(255);
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokePaint.setShader(null);
    }

    public boolean isToggled() {
        return toggled;
    }

    /**
     * Replays from scratch. It clears mainBitmap, draws the base bitmap with an identity matrix,
     * then draws each stroke with its saved inverse matrix and paint, so undo and redo only need
     * to change the lists.
     */
    public void redrawStrokes() {
        try {
            canvas.setMatrix(new Matrix());
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(baseBitmap, 0.0f, 0.0f, null);
            for (StrokeRecord record : strokes) {
                canvas.setMatrix(record.getMatrix());
                canvas.drawPath(record.getPath(), record.getPaint());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the most recently undone stroke back to the end of strokes. Nothing happens when
     * undoneStrokes is empty.
     */
    public void redo() {
        if (undoneStrokes.isEmpty()) {
            return;
        }
        strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));

        redrawStrokes();
        invalidate();

    }

    public void reset() {
        startEditing();
    }

    /**
     * Switches to painting with the SCREEN brush even when there is nothing to undo. Only if a
     * stroke exists is the newest one moved to undoneStrokes and the rest replayed.
     */
    public void undo() {
        setToggle(true);
        touchEnabled = false;

        touchEnabled = true;

        circlePaint.setAlpha(0);
        dotPaint.setAlpha(0);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        if (strokes.isEmpty()) return;
        undoneStrokes.add(strokes.remove(strokes.size() - 1));

        redrawStrokes();
        invalidate();

    }

    /**
     * Puts the view into image move mode: touches pan, pinch and rotate imageMatrix, the cursor is
     * hidden, and the stroke paint alpha is set to 0.
     */
    public void disableEditing() {
        setToggle(false);
        touchEnabled = true;
        showCursor = false;
        circlePaint.setAlpha(0);
        dotPaint.setAlpha(0);
        strokePaint.setAlpha(0);

    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);

        try {
            // The matrix multiplies each RGB channel by contrast, adds brightness and leaves alpha
            // unchanged. With contrast 1.5, a red value of 100 becomes 151.
            ColorMatrix cm = new ColorMatrix(new float[]{
                    contrast, 0, 0, 0, brightness,
                    0, contrast, 0, 0, brightness,
                    0, 0, contrast, 0, brightness,
                    0, 0, 0, 1, 0});
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            if (mainBitmap != null) {
                viewCanvas.drawBitmap(mainBitmap, imageMatrix, paint);
                if (toggled && showCursor) {
                    // A touch point of exactly (0,0), as before any touch, puts the cursor at (90,
                    // 750) instead.
                    if (touchX == 0 && touchY == 0) {
                        touchX = 90;
                        touchY = 750;
                    }
                    circleX = touchX;
                    circleY = touchY - cursorOffset;
                    // This scale makes the cursor image exactly as wide as the brush diameter; a
                    // radius of 35 and a 140-pixel-wide image give 0.5.
                    float canvasScale = (2 * brushRadius) / (cursorBitmap.getWidth() * 1.0f);
                    cursorScale = canvasScale;
                    cursorMatrix.setScale(canvasScale, canvasScale);
                    cursorMatrix.postTranslate(circleX - brushRadius, circleY - brushRadius);
                    viewCanvas.drawCircle(circleX, circleY, brushRadius, circlePaint);
                    viewCanvas.drawBitmap(cursorBitmap, cursorMatrix, null);
                    viewCanvas.drawCircle(touchX, touchY, halfWidth / 20, dotPaint);
                    // The stroke in progress is painted into mainBitmap through inverseMatrix
                    // during each frame, after mainBitmap has already been shown, so it appears on
                    // the next invalidated frame.
                    canvas.setMatrix(inverseMatrix);
                    canvas.drawPath(currentPath, strokePaint);
                }
            } else {
                strokePaint.setTextSize(50.0f);
                // Without an offscreen bitmap, a message is drawn with strokePaint instead, and
                // this also sets that paint's text size.
                viewCanvas.drawText("No image", halfWidth / 4, halfHeight / 2, strokePaint);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Every size change rebuilds the offscreen bitmap and matrices from sourceImage, which
        // drops all strokes.
        halfWidth = width / 2;
        halfHeight = height / 2;

        try {
            setBitmap(sourceImage);

        } catch (Exception ignored) {
        }
    }

    /**
     * Sets only the mode flag. Paint and touch settings come from clearMode, undo, startEditing or
     * disableEditing.
     */
    public void setToggle(boolean toggled) {
        this.toggled = toggled;
        invalidate();
    }

    /**
     * Progress is read as a percentage with no clamping: 100 gives contrast 1.0 and 50 gives 0.5.
     */
    public void set_contrast(int progress) {
        contrast = progress / 100.0f;
        invalidate();
    }
}
