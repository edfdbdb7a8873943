/*
 * Keeps an off-screen ARGB bitmap that bufferCanvas draws into, and copies it to the screen in
 * onDraw. In PAINT mode a touch stamps rotated brush bitmaps in a flower pattern. Further flowers
 * come only after the finger has moved far enough. In ERASE mode the finger path is stroked with a
 * CLEAR transfer mode, which makes those pixels transparent, and a cursor ring shows while the
 * finger is down. Brushes come from setBitmap, and penBrushSize sets how many cells span the
 * width. The eraser width and the touching flag go through static members of
 * WwjMagicBrushActivity.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.wwjmagicbrush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjMagicBrushActivity;

import java.util.ArrayList;
import java.util.Random;

public class DrawView extends View {
    /**
     * Upper bound for a stamp's side in pixels; drawFlower sets it to cellSize on every call, so
     * the initial 50 is replaced on the first touch.
     */
    double brushRadius;
    public DrawMode mode;
    private final Paint cursorPaint;
    private Path erasePath;
    /**
     * Width divided by penBrushSize, set in drawFlower. It is both the flower's ring radius and
     * the unit for the movement needed before the next flower.
     */
    private int cellSize;
    /**
     * Size in dp taken from the eraser seek bar on each erase touch-down. onDraw uses it as raw
     * pixels for the cursor radius: 25 gives 25 + 12 = 37.
     */
    private int eraserSize;
    float touchX;
    float touchY;
    /**
     * Static, so every DrawView shares one cursor flag; erase touch-down and move set it, touch-up
     * clears it.
     */
    public static boolean showCursor;
    private int penBrushSize;
    private ArrayList<Bitmap> bitmaps;
    private Bitmap bitmap;
    private final Canvas bufferCanvas;
    private final Paint erasePaint;
    private final Random random;

    /**
     * Picks one brush from the list, or a random one if there are several. It fits the brush
     * centred into a width x height box at (left, top) and spins it by a random 0–359 degrees.
     * An empty list throws inside the try, so nothing is drawn.
     */
    public void drawStamp(int height, int width, int left, int top, Canvas canvas) {
        try {
            Bitmap brush;
            if (this.bitmaps.size() == 1) {
                brush = bitmaps.get(0);
            } else {
                brush = bitmaps.get(new Random().nextInt(bitmaps.size()));
            }
            Matrix matrix = new Matrix();
            matrix.reset();
            matrix.setRectToRect(new RectF(0, 0, brush.getWidth(), brush.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            matrix.postTranslate(left, top);
            // The rotation pivot is in canvas coordinates, so it must come after the translate;
            // the pivot is then the box centre and the stamp spins in place.
            matrix.postRotate(new Random().nextInt(360), width / 2 + left, height / 2 + top);
            canvas.drawBitmap(brush, matrix, bitmapPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every stroke by swapping in a blank buffer the size of the view. The view must be laid
     * out, because a zero width or height makes createBitmap throw, and nothing here catches it.
     */
    public void resetBitmap() {
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas.setBitmap(bitmap);
        postInvalidate();
    }

    public enum DrawMode {
        PAINT, ERASE
    }

    private final Paint bitmapPaint;

    public DrawView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint = new Paint();
        bitmaps = new ArrayList<>();
        brushRadius = 50;
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setAntiAlias(true);
        bufferCanvas = new Canvas();
        cellSize = 0;
        random = new Random();
        penBrushSize = 5;
        erasePaint = new Paint();
        eraserSize = 25;
        erasePaint.setAlpha(0);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR ignores the paint colour and alpha and zeroes every destination pixel the stroke
        // covers, so the buffer turns transparent there.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);
        erasePaint.setStrokeWidth(DrawViewUtils.dpToPx(getContext(), eraserSize));
        cursorPaint = new Paint();
        cursorPaint.setColor(Color.BLUE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(DrawViewUtils.dpToPx(getContext(), 1));

        mode = DrawMode.PAINT; // Default mode
        erasePath = new Path();
    }

    /**
     * Redraws the whole path, not just its newest segment. For the growing erase path this gives
     * the same pixels, since clearing a cleared pixel changes nothing.
     */
    private void drawPath(Path path, Paint paint) {
        bufferCanvas.drawPath(path, paint);
        postInvalidate();
    }

    // Stamps a brush at the touch point, then an inner ring of 3 and an outer ring of 6 around it
    public void drawFlower(float x, float y) {
        try {
            int height = getHeight();
            int width = getWidth();
            // With a width of 1080 and penBrushSize 5, cellSize is 216. A penBrushSize of 0 throws
            // ArithmeticException, which the catch swallows, so nothing is drawn.
            cellSize = width / penBrushSize;
            brushRadius = cellSize;
            // The buffer is created lazily, the size of the view, on the first stamp, and reused
            // until resetBitmap replaces it.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            bufferCanvas.setBitmap(bitmap);
            // A random side from 0 up to brushRadius. With 216 and a float of 0.5 the side is 108,
            // and the box starts 54 pixels up and left of the touch so its centre lands on the
            // finger.
            int centerSize = (int) (brushRadius * random.nextFloat());
            drawStamp(centerSize, centerSize, (int) x - centerSize / 2, (int) y - centerSize / 2, bufferCanvas);
            Random angleRandom = new Random();
            int innerAngle = angleRandom.nextInt(360);
            for (int i = 0; i < 3; i++) {
                int size = (int) (brushRadius * random.nextFloat());
                // The inner ring sits at half a cell, 108 pixels for a 216 cell, with three stamps
                // 120 degrees apart. A start of 30 puts them at 30, 150 and 270 degrees.
                float halfCell = cellSize / 2;
                double angle = innerAngle;
                drawStamp(size, size, (int) (halfCell * (float) Math.cos(Math.toRadians(angle)) + x) - size / 2,
                        (int) ((float) (cellSize / 2) * (float) Math.sin(Math.toRadians(angle)) + y) - size / 2, bufferCanvas);
                innerAngle += 120;
            }
            int outerAngle = angleRandom.nextInt(360);
            // The outer ring sits a full cell from the touch, with six stamps 60 degrees apart and
            // its own random start angle.
            for (int i = 0; i < 6; i++) {
                int size = (int) (brushRadius * random.nextFloat());
                float cell = cellSize;
                double angle = outerAngle;
                drawStamp(size, size, (int) (cell * (float) Math.cos(Math.toRadians(angle)) + x) - size / 2,
                        (int) ((float) cellSize * (float) Math.sin(Math.toRadians(angle)) + y) - size / 2, bufferCanvas);
                outerAngle += 60;
            }
            postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing appears until the buffer exists, which happens on the first paint stamp or on
     * resetBitmap.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, bitmapPaint);
            // Draw cursor
            if (showCursor) {
                canvas.drawCircle(touchX, touchY, eraserSize + (eraserSize / 2), cursorPaint);
            }
        }
    }

    /**
     * Every path ends by returning true, so the view keeps getting MOVE and UP events for the
     * gesture.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    WwjMagicBrushActivity.setTouching(true);
                    touchX = x;
                    touchY = y;
                    if (mode != DrawMode.PAINT) {
                        if (mode == DrawMode.ERASE) {
                            eraserSize = WwjMagicBrushActivity.eraserSeekBar.getProgress();
                            erasePaint.setStrokeWidth(DrawViewUtils.dpToPx(getContext(), eraserSize));
                            erasePath = new Path();
                            erasePath.moveTo(x, y);
                            // The extra one-pixel segment gives the path some length, so a tap
                            // with no movement still clears a dot.
                            erasePath.lineTo(x + 1, y + 1);
                            drawPath(erasePath, erasePaint);
                            showCursor = true;
                            return true;
                        }
                    }
                    // PAINT mode, and any mode other than ERASE, reaches here and stamps a flower
                    // at the touch point.
                    drawFlower(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The distance is measured from the last flower, or the last erase point, not
                    // from the previous event.
                    float dx = Math.abs(x - touchX);
                    float dy = Math.abs(y - touchY);
                    if (mode != DrawMode.PAINT) {
                        if (mode == DrawMode.ERASE) {
                            touchX = x;
                            touchY = y;
                            showCursor = true;
                            erasePath.lineTo(x, y);
                            drawPath(erasePath, erasePaint);
                            return true;
                        }
                    } else {
                        // A flower is added only after a move of two cells along either axis; with
                        // a 216 cell that is 432 pixels.
                        if (dx >= cellSize * 2.0f || dy >= cellSize * 2.0f) {
                            touchX = x;
                            touchY = y;
                            drawFlower(x, y);
                        } else {
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    WwjMagicBrushActivity.setTouching(false);
                    dx = Math.abs(x - touchX);
                    dy = Math.abs(y - touchY);
                    if (mode != DrawMode.PAINT) {
                        if (mode == DrawMode.ERASE) {
                            touchX = x;
                            touchY = y;
                            showCursor = false;
                            erasePath.lineTo(x, y);
                            // The path is reset before drawPath, so this call draws nothing new
                            // and only redraws to hide the cursor. The next touch-down starts a
                            // fresh path.
                            erasePath.reset();
                            drawPath(erasePath, erasePaint);
                            return true;
                        }
                    } else {
                        // On lift in PAINT mode, one last flower is stamped if the finger is far
                        // enough from the previous one.
                        if (dx >= cellSize * 2.0f || dy >= cellSize * 2.0f) {
                            touchX = x;
                            touchY = y;
                            drawFlower(x, y);
                        } else {
                            return true;
                        }
                    }
                    break;
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The list is kept as given, not copied, so changes the caller makes later show up in the next
     * stamp.
     */
    public void setBitmap(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    /**
     * Takes effect on the next flower. A larger value gives smaller cells and so smaller, closer
     * stamps.
     */
    public void setPenBrushSize(int penBrushSize) {
        this.penBrushSize = penBrushSize;
    }

}
