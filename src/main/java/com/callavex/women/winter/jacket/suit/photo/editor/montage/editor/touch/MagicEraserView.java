/*
 * An image view that edits its own mutable copy of a bitmap by touch, in four edit modes: brush
 * erase, brush restore from a shader, a colour-tolerance flood fill that clears pixels, and a
 * lasso outline. Single-finger touches are moved up by a cursor offset so the finger does not hide
 * the edit point, and a magnified loupe is passed to a ShaderPainter. Each committed edit becomes
 * one entry in six parallel lists. Undo and redo rebuild the bitmap from the first bitmap ever set
 * and replay entries 0 to historyIndex. Flood fills run on an RxJava io thread and report back on
 * the main thread, and mode 0 sends touches to a pinch detector that transforms the parent view.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjEraserActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class MagicEraserView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Static, so every instance shares it; the private constants give 1 erase, 2 wand fill, 3
     * lasso and 4 restore, and onTouch treats 0 as pinch-transform mode.
     */
    public static int mode = 1;
    public final float baseScale = 1f;
    /**
     * The working bitmap that the field canvas draws into; setImageBitmap replaces it, and undo
     * and redo check that replacement by identity.
     */
    Bitmap bitmap = null;
    /**
     * Copy of bitmap taken just before each wand fill; floodFillSelection reads from it, and
     * setMODE frees it when leaving wand mode.
     */
    Bitmap backupBitmap = null;
    Bitmap overlayBitmap = null;
    private final int eraseMode = 1;
    private final int lassoMode = 3;
    private final int restoreMode = 4;
    private final int wandMode = 2;
    /**
     * Colour under the last in-bounds wand tap; startBackupFill reuses it as the fill target.
     */
    private static int pickedColor;
    BitmapShader shader;
    /**
     * brushSizes, filledFlags, paths, actions, pointHistory and invertFlags are parallel lists
     * where index i in each describes history step i. Every insert and remove in this class
     * touches all six at the same index, except one branch of fillOnBackup.
     */
    private final ArrayList<Integer> brushSizes = new ArrayList<>();
    private int brushRadius = 18;
    private final ArrayList<Boolean> filledFlags = new ArrayList<>();
    private final ArrayList<Path> paths = new ArrayList<>();
    /**
     * Index of the last applied history entry, with -1 meaning none; entries above it are redo
     * entries until trimHistory removes them.
     */
    private int historyIndex = -1;
    /**
     * False while a lasso outline is being drawn; onDraw paints the dashed outline on screen only
     * while it is false.
     */
    private boolean pathFinished = true;

    Paint circlePaint = new Paint();
    Paint linePaint = new Paint();
    /**
     * Outline width in pixels; every use divides it by scale, so the on-screen width stays the
     * same as the view is zoomed.
     */
    int strokeWidth = BitmapUtils.dpToPx(getContext(), 2);
    private final boolean autoScale = true;
    private final boolean autoRotate = false;
    private boolean busy = false;


    //MagicWand
    public Point touchPoint;



    //LASSO Variables
    Path lassoPath = new Path();
    private final ArrayList<Boolean> invertFlags = new ArrayList<>();
    /**
     * Current zoom factor from the pinch gesture; setScale divides the pixel sizes by it, because
     * drawing happens in unscaled view coordinates.
     */
    public float scale = baseScale;
    /**
     * Clamp range applied in applyTransform; the 0.5 floor also keeps toScaled from dividing by
     * zero.
     */
    public float maxScale = 8f;
    public float minScale = .5f;
    Canvas canvas;
    Context context;
    private final ArrayList<Integer> actions = new ArrayList<>();
    /**
     * Pixel distance between the finger and the edit point, already divided by scale; setScale and
     * setOffset derive it from offset.
     */
    private int cursorOffset = 100;
    private int offset = 100;
    /**
     * Which side of the screen the loupe sits on; it only changes when a touch comes near the top
     * band and close to a side edge.
     */
    private boolean leftSide = true;
    /**
     * Per-channel tolerance used by the similarity checks in the flood fills.
     */
    private int threshold = 30;
    Paint cursorPaint = new Paint();
    /**
     * A one-pixel rectangle along the bitmap edges, rebuilt in setImageBitmap and drawn with
     * cursorPaint into the eraser loupe copy.
     */
    Path boundsPath = new Path();
    Paint handlePaint = new Paint();
    private ShaderPainter shaderView = null;
    /**
     * Current edit point in view coordinates, with the cursor offset already applied; the wand
     * fill also uses it as a bitmap pixel coordinate.
     */
    float touchX = 100;
    float touchY = 100;
    /**
     * Brush stroke in progress; ACTION_DOWN creates it and ACTION_UP stores a copy and sets it to
     * null.
     */
    Path currentPath = new Path();
    public boolean rotationEnabled = true;
    public boolean sizeScaleEnabled = true;
    public boolean translateEnabled = true;
    private UndoRedoListener undoRedoListener;
    /**
     * Points cleared by the latest floodFill run, later copied into pointHistory so replay can
     * clear them again.
     */
    Vector<Point> floodFillPoints = new Vector<>();
    Vector<Point> floodFillSelection = new Vector<>();

    private ActionListener actionListener;
    private TransformGestureDetector gestureDetector;
    /**
     * When true, onDraw skips committing the current stroke for one frame and then resets the
     * flag.
     */
    private boolean needsRedraw;
    float lastX, lastY;
    /**
     * Separate composites for the two fill kinds, so clearTasks can dispose the observers of both.
     */
    private final CompositeDisposable wandFillDisposables = new CompositeDisposable();
    private final CompositeDisposable backupFillDisposables = new CompositeDisposable();
    /**
     * Shows and hides the progress display around each flood fill.
     */
    private AppUtils loadingDialog;

    public MagicEraserView(Context context) {
        super(context);

        // This is the only constructor shown; the paints, gesture detector, screen width and
        // dp-to-pixel sizes all come from initPaints.
        initPaints(context);
        loadingDialog = new AppUtils(context);
    }

    /**
     * Moves the pivot to the gesture focus without shifting the view, adds the focus movement,
     * then multiplies the current scale by the gesture factor and clamps it. For example, scaleX 7
     * and factor 1.5 give 10.5, which is clamped to maxScale 8. setScale then rescales the brush
     * sizes to match.
     */
    private void applyTransform(View view, TransformState state) {
        setPivotKeepPosition(view, state.pivotX, state.pivotY);
        translateView(view, state.translateX, state.translateY);

        float newScale = view.getScaleX() * state.scale;
        newScale = Math.max(state.minScale, Math.min(state.maxScale, newScale));
        view.setScaleX(newScale);
        view.setScaleY(newScale);

        setScale(newScale);
        invalidate();
    }

    /**
     * Changing a pivot moves where the view's content lands on screen. The origin is mapped before
     * and after the change, and the difference is taken back out of the translation. For example,
     * if (0,0) mapped to (10,0) before and (30,0) after, translationX drops by 20, so the image
     * stays still.
     */
    private static void setPivotKeepPosition(View view, float pivotX, float pivotY) {
        if (view.getPivotX() == pivotX && view.getPivotY() == pivotY) {
            return;
        }

        float[] prevPoint = {0, 0};
        view.getMatrix().mapPoints(prevPoint);

        view.setPivotX(pivotX);
        view.setPivotY(pivotY);

        float[] currPoint = {0, 0};
        view.getMatrix().mapPoints(currPoint);
        float translationX = currPoint[0] - prevPoint[0];
        float translationY = currPoint[1] - prevPoint[1];

        view.setTranslationX(view.getTranslationX() - translationX);
        view.setTranslationY(view.getTranslationY() - translationY);
    }

    private static void translateView(View view, float deltaX, float deltaY) {
        float[] delta = {deltaX, deltaY};
        // mapVectors applies the matrix's scale and rotation but not its translation, so a
        // movement of 5 on a view scaled by 2 becomes a translation change of 10.
        view.getMatrix().mapVectors(delta);
        view.setTranslationX(view.getTranslationX() + delta[0]);
        view.setTranslationY(view.getTranslationY() + delta[1]);
    }

    /**
     * Value bundle passed from onScale to applyTransform for one gesture step.
     */
    private static class TransformState {
        float scale;
        float rotation;
        float translateX;
        float translateY;
        float pivotX;
        float pivotY;
        float minScale;
        float maxScale;
    }

    /**
     * Saves the gesture focus when scaling begins. Each onScale uses that saved focus both as the
     * pivot and as the reference point for the translation.
     */
    private class ScaleGestureListener extends TransformGestureDetector.TransformGestureCallback {
        private final AngleTracker angleTracker = new AngleTracker();
        private float lastFocusX;
        private float lastFocusY;

        @Override
        public boolean onScaleBegin(View view, TransformGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            angleTracker.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onScale(View view, TransformGestureDetector detector) {
            TransformState transformState = new TransformState();
            // A disabled component falls back to its neutral value, 1 for scale and 0 for the
            // movement, so applyTransform leaves it unchanged.
            transformState.scale = sizeScaleEnabled ? detector.getScaleFactor() : 1f;
            transformState.rotation = rotationEnabled ? AngleTracker.getAngle(angleTracker, detector.getCurrentSpanVector()) : 0f;
            transformState.translateX = translateEnabled ? detector.getFocusX() - lastFocusX : 0f;
            transformState.translateY = translateEnabled ? detector.getFocusY() - lastFocusY : 0f;

            transformState.pivotX = lastFocusX;
            transformState.pivotY = lastFocusY;
            transformState.minScale = minScale;
            transformState.maxScale = maxScale;

            applyTransform(view, transformState);
            return false;
        }
    }

    /**
     * enabled tells whether the button should be active; count is the number of applied entries
     * for undo and the number of remaining entries for redo.
     */
    public interface UndoRedoListener {
        void onUndoChanged(boolean enabled, int count);

        void onRedoChanged(boolean enabled, int count);
    }

    /**
     * onModeRequested gets the current mode after each history change, or 5 when a lasso outline
     * is closed; onTouchAction gets the raw MotionEvent action.
     */
    public interface ActionListener {
        void onModeRequested(int mode);

        void onTouchAction(int eventAction);
    }

    private void initPaints(Context context) {
        // Field initialisers, including brushSize, eraseSize and eraseRadius declared further
        // down, run before this body, so the conversions below start from 18.
        mode = eraseMode;
        gestureDetector = new TransformGestureDetector(new ScaleGestureListener());
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        brushSize = BitmapUtils.dpToPx(getContext(), brushSize);
        brushRadius = BitmapUtils.dpToPx(getContext(), brushRadius);
        // eraseSize is the cursor diameter for the wand and lasso modes, kept separate from the
        // brush size.
        eraseSize = BitmapUtils.dpToPx(getContext(), 50);
        eraseRadius = BitmapUtils.dpToPx(getContext(), 50);

        // With the CLEAR transfer mode, whatever this paint strokes becomes fully transparent,
        // whatever its colour.
        erasePaint.setAlpha(0);

        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);
        erasePaint.setStrokeWidth(toScaled(brushRadius, scale));

        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(toScaled(strokeWidth, scale));

        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setStrokeWidth(toScaled(strokeWidth, scale));
        // Dashed lasso outline: 10 px drawn, 20 px skipped.
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        // Also a CLEAR paint, one pixel wide, so tracing boundsPath with it clears the bitmap's
        // edge pixels in the loupe copy.
        cursorPaint.setAlpha(0);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeCap(Paint.Cap.SQUARE);
        cursorPaint.setStrokeWidth(1);
        cursorPaint.setColor(Color.TRANSPARENT);
        cursorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Cancels running fills; later fills still report back, e.g. after a failed save. */
    public void clearTasks() {
        wandFillDisposables.clear();
        backupFillDisposables.clear();
    }

    public Bitmap getFinalBitmap() {
        // Returns a mutable copy, so later edits to the working bitmap do not change what the
        // caller holds.
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * Row-major index into an array from getPixels; for example x 5, y 3 and width 100 give 305.
     * The y == 0 branch gives the same result as the formula.
     */
    public int pixelIndex(int x, int y, int width) {
        if (y == 0)
            return x;
        return x + (y * width);
    }

    public void redo() {
        // Redo is only possible while an entry exists above historyIndex.
        if (historyIndex + 1 < paths.size()) {
            Bitmap edited = bitmap;
            setImageBitmap(originalBitmap);
            // Without a fresh bitmap (allocation failed), replaying onto the edited one would
            // apply the edits twice, so nothing changes.
            if (bitmap == edited) return;
            historyIndex++;
            // The bitmap is now a fresh copy of originalBitmap, so replaying entries 0 to the new
            // historyIndex rebuilds the state with one more edit applied.
            replayHistory();
            if (undoRedoListener != null) {
                // Listener counts are the applied entries (historyIndex + 1) and the remaining
                // redo entries.
                undoRedoListener.onUndoChanged(true, historyIndex + 1);
                undoRedoListener.onRedoChanged(true, actions.size() - (historyIndex + 1));
            }
            if (historyIndex + 1 >= paths.size()) {
                if (undoRedoListener != null) {
                    undoRedoListener.onRedoChanged(historyIndex + 1 < paths.size(), actions.size() - (historyIndex + 1));
                }
            }

        }
    }

    public int getOffset() {
        return offset;
    }

    /**
     * offset is stored in dp; cursorOffset is that value in pixels divided by scale, and
     * needsRedraw holds back the stroke commit for one frame.
     */
    public void setOffset(final int offset) {
        this.offset = offset;
        this.cursorOffset = (int) toScaled(BitmapUtils.dpToPx(context, offset), scale);
        needsRedraw = true;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Draws entries 0 to historyIndex in order onto the field canvas, so it must run right after
     * setImageBitmap has made a fresh copy. The order matters because a later restore or mask acts
     * on the result of earlier erases. An exception or an OutOfMemoryError stops the replay
     * partway and leaves the entries applied so far.
     */
    private void replayHistory() {
        try {
            for (int i = 0; i <= historyIndex; i++) {
                if (actions.get(i) == eraseMode || actions.get(i) == restoreMode) {
                    // Draws a copy so that the reset below clears only the copy and leaves the
                    // stored history path intact.
                    currentPath = new Path(paths.get(i));
                    // The erasePaint field is replaced here, so onDraw sees this paint until it
                    // builds its own.
                    erasePaint = createPathPaint(actions.get(i), brushSizes.get(i), filledFlags.get(i));
                    canvas.drawPath(currentPath, erasePaint);
                    currentPath.reset();
                }
                if (actions.get(i) == wandMode) {
                    // Brush entries store null in pointHistory, so it is only read for wand
                    // entries.
                    Vector<Point> points = pointHistory.get(i);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // All recorded points are cleared in one pixel array and written back with a
                    // single setPixels call, not pixel by pixel.
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    for (int k = 0; k < points.size(); k++) {
                        Point point = points.get(k);
                        int n = pixelIndex(point.x, point.y, this.bitmap.getWidth());
                        pixels[n] = Color.TRANSPARENT;
                    }
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                }
                if (actions.get(i) == lassoMode) {
                    // invertFlags chooses between clearing the inside of the path and keeping only
                    // the inside (see applyPathMask).
                    applyPathMask(new Path(paths.get(i)), invertFlags.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        }

    }

    /**
     * For example, with three entries and historyIndex 2, undo rebuilds from originalBitmap,
     * replays entries 0 and 1, and reports 2 for undo and 1 for redo. If no fresh bitmap could be
     * made, the index stays where it is.
     */
    public void undo() {
        Bitmap edited = bitmap;
        setImageBitmap(originalBitmap);
        if (historyIndex >= 0 && bitmap != edited) {
            historyIndex--;
            replayHistory();
            if (undoRedoListener != null) {
                undoRedoListener.onUndoChanged(true, historyIndex + 1);
                undoRedoListener.onRedoChanged(true, actions.size() - (historyIndex + 1));
            }
            if (historyIndex < 0) {
                if (undoRedoListener != null) {
                    undoRedoListener.onUndoChanged(false, historyIndex + 1);
                }
            }
        }
    }

    /**
     * Leaving wand mode frees backupBitmap, so startBackupFill does nothing until the next wand
     * fill. Leaving lasso mode clears the outline flag and frees overlayBitmap.
     */
    public void setMODE(int mode) {
        MagicEraserView.mode = mode;
        if (mode != wandMode) {
            if (backupBitmap != null) {
                backupBitmap.recycle();
                backupBitmap = null;
            }
        }
        if (mode != lassoMode) {
            pathFinished = true;
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
        }
    }

    /**
     * For example, a brushRadius of 54 px at scale 2 gives brushSize 27 in view coordinates, which
     * still shows as 54 px on screen because the view itself is scaled by 2.
     */
    public void setScale(float scale) {
        this.scale = scale;
        brushSize = (int) toScaled(brushRadius, scale);
        eraseSize = (int) toScaled(eraseRadius, scale);
        cursorOffset = (int) toScaled(BitmapUtils.dpToPx(context, offset), scale);
    }

    public void setRadius(int radius) {
        // radius is in dp; the pixel value is divided by the current scale in the same way
        // setScale does it.
        brushRadius = BitmapUtils.dpToPx(getContext(), radius);
        brushSize = (int) toScaled(brushRadius, scale);
        needsRedraw = true;
    }

    public float toScaled(int val, float scaleFactor) {
        // Float division, so 18 at scale 0.5 gives 36.0; callers that cast to int drop the
        // fraction.
        return val / scaleFactor;
    }

    public void setShaderView(ShaderPainter shaderView) {
        this.shaderView = shaderView;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setUndoRedoListener(UndoRedoListener undoRedoListener) {
        this.undoRedoListener = undoRedoListener;
    }

    public void setTouchEnabled(boolean enabled) {
        // The flag is kept so that setImageBitmap can re-attach the listener only when touch is
        // enabled.
        touchEnabled = enabled;
        if (enabled) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * eraseRadius is the unscaled pixel size and eraseSize its scaled form, used for the wand and
     * lasso cursors and the lasso loupe radius.
     */
    private int eraseSize = 18;
    private int eraseRadius = 18;
    private final ArrayList<Vector<Point>> pointHistory = new ArrayList<>();

    /**
     * Set by every single-finger erase or restore touch; the next onDraw then draws currentPath
     * into the bitmap and clears it.
     */
    private boolean pendingDraw;

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(final Canvas canvas) {
        // super draws the working bitmap. this.canvas writes into that bitmap, while the canvas
        // parameter draws only on screen, so cursors drawn through the parameter never become part
        // of the image.
        super.onDraw(canvas);
        if (this.canvas == null) {
            return;
        }

        if (!needsRedraw) {
            if (pendingDraw) {
                // The whole growing path is redrawn each frame. Parts that were already cleared or
                // restored get the same pixels again, so only the new part changes.
                erasePaint = createPathPaint(mode, brushSize, false);
                if (currentPath != null) {
                    this.canvas.drawPath(currentPath, erasePaint);
                }
                pendingDraw = false;
            }
        }

        // Wand cursor: a red circle of eraseSize at the edit point, a green dot cursorOffset below
        // it where the finger is, and a crosshair.
        if (mode == wandMode) {
            handlePaint = new Paint();
            handlePaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(toScaled(strokeWidth, scale));
            canvas.drawCircle(touchX, touchY, eraseSize / 2, circlePaint);
            canvas.drawCircle(touchX, touchY + cursorOffset, toScaled(BitmapUtils.dpToPx(getContext(), 7), scale), handlePaint);
            handlePaint.setStrokeWidth(toScaled(BitmapUtils.dpToPx(getContext(), 1), scale));
            canvas.drawLine(touchX - (eraseSize / 2), touchY, touchX + (eraseSize / 2), touchY, handlePaint);
            canvas.drawLine(touchX, touchY - (eraseSize / 2), touchX, touchY + (eraseSize / 2), handlePaint);
            pathFinished = true;
        }

        if (mode == lassoMode) {
            handlePaint = new Paint();
            handlePaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(toScaled(strokeWidth, scale));
            canvas.drawCircle(touchX, touchY, eraseSize / 2, circlePaint);
            canvas.drawCircle(touchX, touchY + cursorOffset, toScaled(BitmapUtils.dpToPx(getContext(), 7), scale), handlePaint);
            handlePaint.setStrokeWidth(toScaled(BitmapUtils.dpToPx(getContext(), 1), scale));
            canvas.drawLine(touchX - (eraseSize / 2), touchY, touchX + (eraseSize / 2), touchY, handlePaint);
            canvas.drawLine(touchX, touchY - (eraseSize / 2), touchX, touchY + (eraseSize / 2), handlePaint);
            // The lasso outline is drawn only on the screen canvas; the bitmap does not change
            // until a mask is applied.
            if (!pathFinished) {
                linePaint.setStrokeWidth(toScaled(strokeWidth, scale));
                canvas.drawPath(lassoPath, linePaint);
            }
        }
        // Brush cursor sized by brushSize, so it shows the actual stroke width.
        if (mode == eraseMode || mode == restoreMode) {
            handlePaint = new Paint();
            handlePaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(toScaled(strokeWidth, scale));
            canvas.drawCircle(touchX, touchY, brushSize / 2, circlePaint);
            canvas.drawCircle(touchX, touchY + cursorOffset, toScaled(BitmapUtils.dpToPx(getContext(), 7), scale), handlePaint);
            handlePaint.setStrokeWidth(toScaled(BitmapUtils.dpToPx(getContext(), 1), scale));
        }
        needsRedraw = false;


    }

    /**
     * Used by both the wand and lasso modes. In the top 300 dp of the screen, a finger within 180
     * dp of the left edge moves the loupe to the right and one near the right edge moves it to the
     * left; elsewhere the side stays the same. Exceptions and OutOfMemoryError are caught, so a
     * failed loupe never interrupts the touch.
     */
    private void showLassoLoupe(float x, float y, float rawX, float rawY, boolean visible) {
        if (shaderView == null) return;
        try {
            Paint loupePaint = new Paint();

            if (rawY - cursorOffset < BitmapUtils.dpToPx(context, 300)) {
                if (rawX < BitmapUtils.dpToPx(context, 180)) {
                    leftSide = false;
                }
                if (rawX > screenWidth - BitmapUtils.dpToPx(context, 180)) {
                    leftSide = true;
                }
            }
            Shader shader;

            if (mode == lassoMode) {
                // In lasso mode a full-size copy of the bitmap is made on every call, so the
                // dashed outline appears in the loupe without touching the working bitmap.
                Bitmap transparentBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(transparentBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                linePaint.setStrokeWidth(toScaled(strokeWidth, scale));
                canvas.drawPath(lassoPath, linePaint);
                shader = new BitmapShader(transparentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            } else {
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            loupePaint.setShader(shader);
            Matrix matrix = new Matrix();
            // The matrix scales by scale × 1.5 around the edit point, so that point stays fixed,
            // then shifts it to 75 dp from the top and from the chosen side edge. For example,
            // with x = 200 on the left side, the shift is -(200 - px(75)), which puts the point at
            // px(75).
            matrix.postScale(scale * 1.5f, scale * 1.5f, x, y);
            if (leftSide) {
                matrix.postTranslate(-(x - BitmapUtils.dpToPx(context, 75)), -(y - BitmapUtils.dpToPx(context, 75)));
            } else {
                matrix.postTranslate(-(x - (screenWidth - BitmapUtils.dpToPx(context, 75))), -(y - BitmapUtils.dpToPx(context, 75)));
            }
            shader.setLocalMatrix(matrix);
            // The radius passed is the on-screen cursor radius times 1.5, matching the 1.5× zoom.
            shaderView.showLoupe(loupePaint, (int) ((eraseSize * scale) / 2 * 1.5), visible, leftSide, false);
        } catch (Exception | OutOfMemoryError exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Same placement and zoom as showLassoLoupe, but it always copies the bitmap and clears its
     * edge outline in the copy. The radius uses integer division: brushRadius 55 gives 27 × 1.5 =
     * 40.5, which is cast to 40.
     */
    private void showEraserLoupe(float x, float y, float rawX, float rawY, boolean visible) {
        if (shaderView == null) return;
        try {
            Paint paint = new Paint();
            if (rawY - cursorOffset < BitmapUtils.dpToPx(context, 300)) {
                if (rawX < BitmapUtils.dpToPx(context, 180)) {
                    leftSide = false;
                }
                if (rawX > screenWidth - BitmapUtils.dpToPx(context, 180)) {
                    leftSide = true;
                }
            }
            Bitmap transparentBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas2 = new Canvas(transparentBitmap);
            canvas2.drawBitmap(bitmap, 0, 0, null);

            canvas2.drawPath(boundsPath, cursorPaint);
            Shader shader = new BitmapShader(transparentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            Matrix matrix = new Matrix();
            matrix.postScale(scale * 1.5f, scale * 1.5f, x, y);
            if (leftSide) {
                matrix.postTranslate(-(x - BitmapUtils.dpToPx(context, 75)), -(y - BitmapUtils.dpToPx(context, 75)));
            } else {
                matrix.postTranslate(-(x - (screenWidth - BitmapUtils.dpToPx(context, 75))), -(y - BitmapUtils.dpToPx(context, 75)));
            }
            shader.setLocalMatrix(matrix);
            shaderView.showLoupe(paint, (int) ((brushRadius / 2) * 1.5), visible, leftSide, false);
        } catch (Exception | OutOfMemoryError exception) {
            exception.printStackTrace();
        }
    }

    private boolean touchEnabled = true;

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Only single-pointer events reach the mode branches; multi-touch events skip them and go
        // straight to the shared tail below.
        int action = motionEvent.getAction();
        if (motionEvent.getPointerCount() == 1) {
            if (actionListener != null) {
                actionListener.onTouchAction(motionEvent.getAction());
            }
            // In wand mode the loupe follows every event, and the fill starts only on ACTION_UP.
            if (mode == wandMode) {
                pathFinished = false;

                touchX = motionEvent.getX();
                touchY = motionEvent.getY() - cursorOffset;
                showLassoLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), true);
                switch (action) {

                    case MotionEvent.ACTION_MOVE:
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        // The edit point is used directly as a bitmap pixel coordinate, so points
                        // outside the bitmap do not start a fill.
                        if (touchX >= 0 && touchY >= 0 && touchX < bitmap.getWidth() && touchY < bitmap.getHeight()) {
                             touchPoint = new Point((int) touchX, (int) (touchY));
                             // A fully transparent pixel yields 0, and fillOnCanvas records
                             // nothing for colour 0, though the task still runs through the
                             // progress display.
                             pickedColor = bitmap.getPixel((int) touchX, (int) (touchY));

                            // busy allows only one fill at a time; the observer's onNext clears
                            // it.
                            if (!busy) {
                                busy = true;
                                runWandFill(pickedColor);
                            }

                        }


                        showLassoLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), false);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_DOWN:
                        invalidate();
                        break;

                    default:
                        break;

                }
            }

            // In lasso mode, DOWN starts a new outline and remembers its start, MOVE extends it,
            // and UP closes it back to the start and asks the listener for mode 5.
            if (mode == lassoMode) {
                touchX = motionEvent.getX();
                touchY = motionEvent.getY() - cursorOffset;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        pathFinished = false;
                        lastX = touchX;
                        lastY = touchY;
                        lassoPath = new Path();
                        lassoPath.moveTo(touchX, touchY);
                        showLassoLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), true);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        lassoPath.lineTo(touchX, touchY);
                        showLassoLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), true);
                        invalidate();

                        break;

                    case MotionEvent.ACTION_UP:

                        lassoPath.lineTo(touchX, touchY);
                        // Closing the outline back to the saved start point turns it into a closed
                        // shape, which is what the mask needs.
                        lassoPath.lineTo(lastX, lastY);
                        showLassoLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), false);
                        invalidate();
                        if (actionListener != null) {
                            actionListener.onModeRequested(5);
                        }

                        break;

                    default:
                        // Actions other than down, move and up, such as a cancel, return here and
                        // skip the shared tail.
                        return false;
                }
            }

            if (mode == eraseMode || mode == restoreMode) {
                touchX = motionEvent.getX();
                touchY = motionEvent.getY() - cursorOffset;
                // Set for every event in these modes, so onDraw commits the current path on each
                // frame that follows.
                pendingDraw = true;

                circlePaint.setStrokeWidth(toScaled(strokeWidth, scale));

                showEraserLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), true);


                switch (action) {

                    case MotionEvent.ACTION_MOVE:

                        if (currentPath != null) {
                            currentPath.lineTo(touchX, touchY);
                            invalidate();
                            drawing = true;
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        showEraserLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), false);

                        if (currentPath != null) {
                            currentPath.lineTo(touchX, touchY);

                            invalidate();

                            try {
                                // Inserting at historyIndex + 1 and then trimming makes a new
                                // stroke discard any redo entries. For example, with 5 entries and
                                // historyIndex 2, the stroke goes in at 3, the index becomes 3,
                                // and trimHistory removes the two old entries now at 4 and 5.
                                paths.add(historyIndex + 1, new Path(currentPath));
                                brushSizes.add(historyIndex + 1, brushSize);
                                actions.add(historyIndex + 1, mode);
                                filledFlags.add(historyIndex + 1, false);
                                pointHistory.add(historyIndex + 1, null);
                                // eraseMode is the constant 1, so the stored flag is always true
                                // for brush entries; replay does not read it for them.
                                invertFlags.add(historyIndex + 1, eraseMode == 1);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            // Clears the live path only; the stored entry is a separate Path made
                            // by the copy constructor.
                            currentPath.reset();
                            historyIndex++;
                            trimHistory();
                            currentPath = null;
                        }


                        break;
                    case MotionEvent.ACTION_DOWN:

                        erasePaint.setStrokeWidth(brushSize);
                        currentPath = new Path();
                        currentPath.moveTo(touchX, touchY);

                        invalidate();
                        break;

                    default:
                        return false;

                }
            }

        }


        // Runs after each MOVE that set drawing. When redo entries exist after an undo, the
        // trimHistory call removes them on the first move of a new stroke; otherwise it removes
        // nothing and only notifies the listeners.
        if (currentPath != null && drawing && (mode == eraseMode || mode == restoreMode)) {
            currentPath.lineTo(touchX, touchY);

            invalidate();


            trimHistory();
            drawing = false;
        }


        // Pinch mode passes the parent view to the detector, so the transform in applyTransform
        // moves the container holding this view.
        if (mode == 0) {
            View v = (View) view.getParent();
            gestureDetector.onTouchEvent(v, motionEvent);
        }

        invalidate();

        // A single finger going down or moving keeps the loupe that the modes above showed.
        if (motionEvent.getPointerCount() != 1 || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE))
            showEraserLoupe(touchX, touchY, motionEvent.getRawX(), motionEvent.getRawY(), false);
        return true;
    }

    /**
     * Set only by the first setImageBitmap call; every undo and redo rebuilds from it.
     */
    private Bitmap originalBitmap;
    private int screenWidth;
    Paint erasePaint = new Paint();
    int width;
    int height;

    /**
     * Removes every entry above historyIndex from all six lists at the same index, so they stay
     * aligned. It then reports undo as enabled with historyIndex + 1 entries and redo as disabled,
     * and echoes the current mode to the action listener.
     */
    private void trimHistory() {
        try {
            while (paths.size() > historyIndex + 1) {
                paths.remove(historyIndex + 1);
                brushSizes.remove(historyIndex + 1);
                actions.remove(historyIndex + 1);
                filledFlags.remove(historyIndex + 1);

                pointHistory.remove(historyIndex + 1);
                invertFlags.remove(historyIndex + 1);
            }
            if (undoRedoListener != null) {
                undoRedoListener.onUndoChanged(true, historyIndex + 1);
                undoRedoListener.onRedoChanged(false, actions.size() - (historyIndex + 1));
            }
            if (actionListener != null) {
                actionListener.onModeRequested(mode);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }

    private int brushSize = 18;
    boolean drawing;

    @Override
    public void setImageBitmap(final Bitmap sourceBitmap) {
        // A null source and a failed allocation both leave the bitmap field unchanged; undo and
        // redo use that identity check to detect when no fresh copy was made.
        if (sourceBitmap == null) return;
        try {
            if (originalBitmap == null) {
                originalBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            }

            width = sourceBitmap.getWidth();
            height = sourceBitmap.getHeight();
            // A new mutable bitmap and canvas are made on every call, so earlier edits are dropped
            // and replay starts clean.
            bitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
            canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            if (this.touchEnabled) {
                setTouchEnabled(true);
            }
            // The rectangle runs along the last pixel row and column (width - 1, height - 1) and
            // is rebuilt to fit each new bitmap size.
            boundsPath.reset();
            boundsPath.moveTo(0, 0);
            boundsPath.lineTo(bitmap.getWidth() - 1, 0);
            boundsPath.lineTo(bitmap.getWidth() - 1, bitmap.getHeight() - 1);
            boundsPath.lineTo(0, bitmap.getHeight() - 1);
            boundsPath.lineTo(0, 0);
            boundsPath.close();
            super.setImageBitmap(bitmap);
        } catch (Exception | OutOfMemoryError ignored) {
        }

    }

    /**
     * With invert set, a transparent colour drawn with SRC_IN clears the pixels inside the path.
     * Otherwise the bitmap is copied, the canvas cleared, the path filled with an opaque paint,
     * and the copy drawn back with SRC_IN, so only pixels inside the path remain. pathFinished is
     * set either way, which hides the on-screen outline.
     */
    private void applyPathMask(final Path path, boolean invert) {

        if (invert) {
            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(Color.TRANSPARENT);
            fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawPath(path, fillPaint);
        } else {
            Bitmap maskBitmap = bitmap.copy(bitmap.getConfig(), true);
            Canvas maskCanvas = new Canvas(maskBitmap);
            maskCanvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint pathPaint = new Paint();
            pathPaint.setAntiAlias(true);
            canvas.drawPath(path, pathPaint);
            pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, pathPaint);
            maskBitmap.recycle();
        }
        pathFinished = true;


    }

    public void startBackupFill() {
        // This needs a backup from an earlier wand fill, which setMODE frees when leaving wand
        // mode, and no fill may be running.
        if (backupBitmap != null && !busy) {
            busy = true;
            runBackupFill(pickedColor);
        }
    }

    /**
     * Builds a new paint on each call and also stores it in erasePaint. Filled entries use
     * FILL_AND_STROKE with the default stroke width, and stroke entries use round caps at
     * brushSize. Erase clears through CLEAR. Restore paints the activity's shared shader;
     * setColor(WHITE) also resets the alpha to 255, so the earlier setAlpha(0) no longer applies.
     */
    private Paint createPathPaint(int mode, int brushSize, boolean filled) {

        erasePaint = new Paint();
        erasePaint.setAlpha(0);

        if (filled) {
            erasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            erasePaint.setStrokeJoin(Paint.Join.MITER);
            erasePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            erasePaint.setStyle(Paint.Style.STROKE);
            erasePaint.setStrokeJoin(Paint.Join.ROUND);
            erasePaint.setStrokeCap(Paint.Cap.ROUND);
            erasePaint.setStrokeWidth(brushSize);
        }
        erasePaint.setAntiAlias(true);
        if (mode == this.eraseMode) {
            erasePaint.setColor(Color.TRANSPARENT);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (mode == this.restoreMode) {
            erasePaint.setColor(Color.WHITE);
            shader = WwjEraserActivity.shader;
            erasePaint.setShader(shader);
        }
        return erasePaint;
    }



    private void runWandFill(final int color) {
        loadingDialog.showLoading(context.getResources().getString(R.string.processing));
        DisposableObserver<String> fillWandObserver = getWandFillObserver();
        // The fill runs on an io thread and the observer runs on the main thread; adding the
        // observer to the composite lets clearTasks dispose it.
        createCanvasFillTask(color).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fillWandObserver);
        wandFillDisposables.add(fillWandObserver);
    }

    /**
     * Only `onNext` clears `busy` and repaints. `onError` dismisses the progress dialog but leaves
     * `busy` set.
     */
    private DisposableObserver<String> getWandFillObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(String s) {
                try {
                    loadingDialog.hideLoading();
                    invalidate();
                    busy = false;
                } catch (Exception exception) {
                }
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.hideLoading();
            }
        };
    }

    private Observable<String> createCanvasFillTask(final int color) {
        // The work happens inside map, so it runs on the thread picked by subscribeOn; the
        // returned string only triggers onNext.
        return Observable.just(Boolean.TRUE).map(s -> fillOnCanvas(color, s));
    }

    /**
     * Runs off the main thread and changes the bitmap and the history lists. The backup is taken
     * before the fill, so a later backup fill can read the pixels as they were before this one.
     */
    private String fillOnCanvas(int color, Boolean bool) throws Throwable {
        if (color != 0) {
            try {
                backupBitmap = bitmap.copy(bitmap.getConfig(), true);
                floodFillPoints = new Vector<>();
                floodFill(bitmap, new Point(touchPoint.x, touchPoint.y), color);

                paths.add(historyIndex + 1, new Path());
                brushSizes.add(historyIndex + 1, brushSize);
                actions.add(historyIndex + 1, wandMode);
                filledFlags.add(historyIndex + 1, false);
                // The points are copied into a new Vector, because floodFillPoints is replaced on
                // the next fill.
                pointHistory.add(historyIndex + 1, new Vector<>(floodFillPoints));
                invertFlags.add(historyIndex + 1, eraseMode == 1);
                historyIndex++;
                trimHistory();
                // Holds back the stroke commit for one frame after the fill.
                needsRedraw = true;
            } catch (Exception | OutOfMemoryError exception) {
                exception.printStackTrace();
            }
        }
        return "Executed";
    }

    /**
     * Same threading and disposal pattern as runWandFill, but with the backup fill task.
     */
    private void runBackupFill(final int color) {
        loadingDialog.showLoading(context.getResources().getString(R.string.processing));

        DisposableObserver<String> fillBackupObserver = getBackupFillObserver();
        createBackupFillTask(color).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fillBackupObserver);
        backupFillDisposables.add(fillBackupObserver);
    }

    private Observable<String> createBackupFillTask(final int color) {
        return Observable.just(Boolean.TRUE).map(s -> fillOnBackup(color, s));
    }

    private DisposableObserver<String> getBackupFillObserver() {
        return new DisposableObserver<String>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(String s) {
                try {
                    loadingDialog.hideLoading();
                    invalidate();
                    busy = false;
                } catch (Exception exception) {
                }
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.hideLoading();
            }
        };
    }

    /**
     * Reads the pre-fill backup, so pixels cleared by the last wand fill count again. A new wand
     * entry is added when there is no history, when the last applied entry is not a wand fill, or
     * when redo entries exist. Otherwise the points are inserted into pointHistory at
     * historyIndex, no other list changes, and the method returns before trimHistory.
     */
    private String fillOnBackup(int color, Boolean bool) throws Throwable {
        if (color != 0) {
            try {
                floodFillSelection = new Vector<>();
                floodFillSelection(new Point(touchPoint.x, touchPoint.y), color);

                if (historyIndex < 0) {
                    paths.add(historyIndex + 1, new Path());
                    brushSizes.add(historyIndex + 1, brushSize);
                    actions.add(historyIndex + 1, wandMode);
                    filledFlags.add(historyIndex + 1, false);
                    pointHistory.add(historyIndex + 1, new Vector<>(floodFillSelection));
                    invertFlags.add(historyIndex + 1, eraseMode == 1);
                    historyIndex++;
                } else if (actions.get(historyIndex) != wandMode || historyIndex != actions.size() - 1) {
                    paths.add(historyIndex + 1, new Path());
                    brushSizes.add(historyIndex + 1, brushSize);
                    actions.add(historyIndex + 1, wandMode);
                    filledFlags.add(historyIndex + 1, false);
                    pointHistory.add(historyIndex + 1, new Vector<>(floodFillSelection));
                    invertFlags.add(historyIndex + 1, eraseMode == 1);
                    historyIndex++;
                } else {
                    pointHistory.add(historyIndex, new Vector<>(floodFillSelection));
                    return "Executed";
                }
                trimHistory();
            } catch (Exception | OutOfMemoryError exception) {
                exception.printStackTrace();
            }
        }
        return "Executed";
    }

    /**
     * A value of 0, which is what cleared pixels hold, never matches. This is what stops the fill
     * from revisiting pixels it has cleared. Alpha is ignored; each RGB channel must be within
     * threshold. With threshold 30 and reference (200,100,50), the pixel (220,90,80) matches,
     * while (231,90,80) fails on red.
     */
    boolean isSimilarPixel(int pixel, int referenceColor) {
        if (pixel == 0 || referenceColor == 0)
            return false;
        if (pixel == referenceColor)
            return true;
        return ((Math.abs(Color.red(pixel) - Color.red(referenceColor)) <= threshold) &&
                (Math.abs(Color.green(pixel) - Color.green(referenceColor)) <= threshold) &&
                (Math.abs(Color.blue(pixel) - Color.blue(referenceColor)) <= threshold));
    }

    /**
     * Same test as isSimilarPixel, used by the backup fill.
     */
    boolean isSimilarBackupPixel(int pixel, int referenceColor) {
        if (pixel == 0 || referenceColor == 0)
            return false;
        if (pixel == referenceColor)
            return true;
        return ((Math.abs(Color.red(pixel) - Color.red(referenceColor)) <= threshold) &&
                (Math.abs(Color.green(pixel) - Color.green(referenceColor)) <= threshold) &&
                (Math.abs(Color.blue(pixel) - Color.blue(referenceColor)) <= threshold));
    }

    // Scanline flood fill: clears pixels similar to targetColor and records them
    private void floodFill(Bitmap targetBitmap, Point startPoint, int targetColor) {
        // Each queued seed that is still similar is cleared leftward and then rightward along its
        // row, and similar pixels above and below are queued. A seed queued twice is skipped when
        // popped, because its pixel is already 0. For example, with row pixels 0 to 4 similar and
        // a seed at x = 3, the left loop clears 3, 2 and 1 and stops at 0, the check below clears
        // 0, and the right scan clears 4.
        if (targetColor == 0)
            return;
        // The size comes from the bitmap field while the pixels come from targetBitmap; the only
        // call passes that same bitmap.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        targetBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Point cursor = null;
        Queue<Point> points = new LinkedList<Point>();
        points.add(startPoint);
        while (points.size() > 0) {
            Point temp = points.poll();
            if (isSimilarPixel(pixels[pixelIndex(temp.x, temp.y, bitmap.getWidth())], targetColor)) {
                cursor = new Point(temp.x + 1, temp.y);
                while (temp.x > 0 && isSimilarPixel(pixels[pixelIndex(temp.x, temp.y, bitmap.getWidth())], targetColor)) {

                    pixels[pixelIndex(temp.x, temp.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillPoints.add(new Point(temp.x, temp.y));
                    if (temp.y > 0 && isSimilarPixel(pixels[pixelIndex(temp.x, temp.y - 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(temp.x, temp.y - 1));
                    }
                    if (temp.y < height - 1 && isSimilarPixel(pixels[pixelIndex(temp.x, temp.y + 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(temp.x, temp.y + 1));
                    }
                    temp.x--;
                }

                // The left loop stops at x = 0 without testing it, so column 0 is handled here.
                if (isSimilarPixel(pixels[pixelIndex(temp.x, temp.y, width)], targetColor)) {
                    pixels[pixelIndex(temp.x, temp.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillPoints.add(new Point(temp.x, temp.y));
                }

                while (cursor.x < width && isSimilarPixel(pixels[pixelIndex(cursor.x, cursor.y, width)], targetColor)) {

                    pixels[pixelIndex(cursor.x, cursor.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillPoints.add(new Point(cursor.x, cursor.y));
                    if (cursor.y > 0 && isSimilarPixel(pixels[pixelIndex(cursor.x, cursor.y - 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(cursor.x, cursor.y - 1));
                    }
                    if (cursor.y < height - 1 && isSimilarPixel(pixels[pixelIndex(cursor.x, cursor.y + 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(cursor.x, cursor.y + 1));
                    }
                    cursor.x++;
                }

                if (cursor.x < width && isSimilarPixel(pixels[pixelIndex(cursor.x, cursor.y, width)], targetColor)) {
                    pixels[pixelIndex(cursor.x, cursor.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillPoints.add(new Point(cursor.x, cursor.y));
                }
            }
        }
        // All changes are made in the int array and written back once at the end.
        targetBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // Same fill as floodFill, reading from the backup bitmap and writing into the current one
    private void floodFillSelection(Point startPoint, int targetColor) {
        if (targetColor == 0) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Pixels come from the backup, and the result is written into the working bitmap below.
        // The bitmap's current contents are therefore replaced by the backup with the selected
        // region cleared.
        backupBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Point cursor = null;
        Queue<Point> points = new LinkedList<Point>();
        points.add(startPoint);
        while (points.size() > 0) {
            Point temp = points.poll();
            if (isSimilarBackupPixel(pixels[pixelIndex(temp.x, temp.y, bitmap.getWidth())], targetColor)) {
                cursor = new Point(temp.x + 1, temp.y);
                while (temp.x > 0 && isSimilarBackupPixel(pixels[pixelIndex(temp.x, temp.y, bitmap.getWidth())], targetColor)) {

                    pixels[pixelIndex(temp.x, temp.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillSelection.add(new Point(temp.x, temp.y));
                    if (temp.y > 0 && isSimilarBackupPixel(pixels[pixelIndex(temp.x, temp.y - 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(temp.x, temp.y - 1));
                    }
                    if (temp.y < height - 1 && isSimilarBackupPixel(pixels[pixelIndex(temp.x, temp.y + 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(temp.x, temp.y + 1));
                    }
                    temp.x--;
                }

                if (isSimilarBackupPixel(pixels[pixelIndex(temp.x, temp.y, width)], targetColor)) {
                    pixels[pixelIndex(temp.x, temp.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillSelection.add(new Point(temp.x, temp.y));
                }

                while (cursor.x < width && isSimilarBackupPixel(pixels[pixelIndex(cursor.x, cursor.y, width)], targetColor)) {

                    pixels[pixelIndex(cursor.x, cursor.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillSelection.add(new Point(cursor.x, cursor.y));
                    if (cursor.y > 0 && isSimilarBackupPixel(pixels[pixelIndex(cursor.x, cursor.y - 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(cursor.x, cursor.y - 1));
                    }
                    if (cursor.y < height - 1 && isSimilarBackupPixel(pixels[pixelIndex(cursor.x, cursor.y + 1, bitmap.getWidth())], targetColor)) {
                        points.add(new Point(cursor.x, cursor.y + 1));
                    }
                    cursor.x++;
                }

                if (cursor.x < width && isSimilarBackupPixel(pixels[pixelIndex(cursor.x, cursor.y, width)], targetColor)) {
                    pixels[pixelIndex(cursor.x, cursor.y, this.bitmap.getWidth())] = Color.TRANSPARENT;
                    floodFillSelection.add(new Point(cursor.x, cursor.y));
                }
            }
        }
        // Overwrites the whole working bitmap with the backup pixels minus the cleared region.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
