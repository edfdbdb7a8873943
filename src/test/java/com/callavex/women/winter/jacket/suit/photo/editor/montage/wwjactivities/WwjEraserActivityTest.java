/*
 * Covers the magic eraser screen: the wand fill and its threshold, undo and redo, the restore
 * brush, pinch zoom, the loupe, the backdrop button, saving, and unreadable input. Each test
 * writes a picture to the cache, starts the screen with the eraseImage extra, and waits until a
 * MagicEraserView is main_rel's second child. It then selects the Auto tool. Picture points are
 * mapped through the view's image matrix to screen points and moved down by getOffset, because the
 * wand acts that far above the finger. Work off the main thread is followed either by joining the
 * new worker thread or by waitFor, which idles the looper and sleeps until the pixel under test
 * changes.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;


import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.MagicEraserView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.ShaderPainter;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjEraserActivityTest {
    // Top band and bottom band: 40 apart in red, so threshold 30 tells them apart and 50 does not.
    private static final int TOP = Color.rgb(200, 0, 0);
    /**
     * 200 − 160 = 40 in red, with green and blue both 0.
     */
    private static final int BOTTOM = Color.rgb(160, 0, 0);
    /**
     * Default picture size; touch also uses it as the size of its throwaway canvas.
     */
    private static final int W = 320, H = 160;

    /**
     * Set by open and read by the helpers, so every test must call open or start first.
     */
    private WwjEraserActivity activity;
    private MagicEraserView eraser;

    @Before
    public void setUp() {
        // Only the io scheduler is replaced; undo and redo still run on plain threads, which is
        // why clickAndJoinWorker exists.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * xhdpi means density 2, so the 360 by 640 dp screen is 720 by 1280 px and the 720 by 960
     * picture is scaled to fit it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void wandOnATallPictureActsWhereTheFingerIs() throws Exception {
        openWithTwoBands(720, 960);
        ((SeekBar) activity.findViewById(R.id.sb_auto)).setProgress(100); // no offset: under the finger
        tapWand(360, 490); // the bottom band, just below the top one as the screen shows them
        // The tap landed at row 490 and cleared the bottom band, while row 479, the top band's
        // last row, kept its colour. So the wand acted at the mapped picture point and not
        // somewhere shifted by the scaling.
        assertEquals(TOP, shown(360, 479));
    }

    @Test
    public void wandTapClearsThePickedBandOnly() throws Exception {
        openWithTwoBands();
        // H / 2 = 80 is the bottom band's first row; row 79 is the top band's last row.
        tapWand(W / 2, H / 2); // first row of the bottom band

        assertEquals(0, Color.alpha(shown(W / 2, H / 2)));
        assertEquals(0, Color.alpha(shown(W / 2, H - 1)));
        assertEquals(TOP, shown(W / 2, H / 2 - 1));
        assertEquals(TOP, shown(W / 2, 0));
    }

    @Test
    public void wandStopsAtAnotherColourAndEachFillKeepsToItsOwnPixels() throws Exception {
        // BOTTOM, with a TOP line in column 0 and a TOP stripe in columns 100 to 109.
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        picture.eraseColor(BOTTOM);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (x == 0 || (x >= 100 && x < 110)) picture.setPixel(x, y, TOP);
            }
        }
        open(picture);
        // The fill from column 50 spreads between the TOP line at column 0 and the stripe at
        // column 100, so column 200, beyond the stripe, stays BOTTOM.
        tapWand(50, H / 2);
        assertEquals(TOP, shown(0, H / 2));
        assertEquals(TOP, shown(100, H / 2));
        assertEquals(BOTTOM, shown(200, H / 2));

        clickAndJoinWorker(R.id.iv_undo);
        // The undo runs on its own thread, so the test waits until the pixel is back.
        waitFor(() -> shown(50, H / 2) == BOTTOM);
        tapWand(200, H / 2);
        // The second fill, starting at column 200, stops at column 109, the stripe's right edge,
        // on its other side.
        assertEquals(TOP, shown(109, H / 2));
        // Undo and redo of the second fill bring back only the second fill.
        clickAndJoinWorker(R.id.iv_undo);
        waitFor(() -> shown(200, H / 2) == BOTTOM);
        clickAndJoinWorker(R.id.iv_redo);
        waitFor(() -> Color.alpha(shown(200, H / 2)) == 0);
        // Redo brings back only the second fill; column 50 stays BOTTOM because the first fill was
        // undone.
        assertEquals(BOTTOM, shown(50, H / 2));
    }

    @Test
    public void loupeStaysUpWhileTheFingerMoves() throws Exception {
        openWithTwoBands();
        // Stays null if no ShaderPainter is among the parent's children, and the draw below would
        // then fail.
        ShaderPainter loupe = null;
        ViewGroup parent = activity.findViewById(R.id.main_rel_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ShaderPainter) loupe = (ShaderPainter) parent.getChildAt(i);
        }
        // Adding the offset puts the work point at y = 100, inside the bottom band.
        float fingerY = H / 2f + 20 + eraser.getOffset();
        touch(eraser, MotionEvent.ACTION_DOWN, 150, fingerY);
        touch(eraser, MotionEvent.ACTION_MOVE, 160, fingerY);

        // The loupe's centre, 75 px from the top left corner, shows the work point.
        Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The loupe is drawn into its own 200 px bitmap, so its coordinates are independent of the
        // screen.
        loupe.draw(new Canvas(screen));
        assertEquals(BOTTOM, screen.getPixel(75, 75));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void restoreBrushIsItsSizeInDpOnADenseScreen() throws Exception {
        openWithTwoBands(720, 960);
        ((SeekBar) activity.findViewById(R.id.sb_auto)).setProgress(100); // no offset
        // Row 700 is in the bottom band, because the band boundary is at row 480, so the band is
        // cleared before the brush paints it back.
        tapWand(360, 700);

        activity.findViewById(R.id.ll_restore).performClick();
        // A horizontal stroke along y = 700 from x = 200 to x = 500, with x = 350 in the middle.
        touch(eraser, MotionEvent.ACTION_DOWN, 200, 700);
        touch(eraser, MotionEvent.ACTION_MOVE, 350, 700);
        touch(eraser, MotionEvent.ACTION_MOVE, 500, 700);
        touch(eraser, MotionEvent.ACTION_UP, 500, 700);

        // An 18 dp brush is 36 px wide at density 2: it restores 18 px either side of the line.
        assertEquals(255, Color.alpha(shown(350, 700)));
        // 700 − 27 = 673 is 27 px above the stroke, outside the brush's 18 px reach, so it stays
        // erased.
        assertEquals(0, Color.alpha(shown(350, 700 - 27)));
    }

    @Test
    public void saveThatCannotWriteTheFileSaysSoAndTheScreenKeepsWorking() throws Exception {
        openWithTwoBands();
        // A folder where the result file goes makes writing it fail.
        File inTheWay = new File(activity.getCacheDir(), AppConstants.tempFileName + ".png");
        // delete clears any earlier file first, so mkdir can succeed and the assertion holds.
        inTheWay.delete();
        assertTrue(inTheWay.mkdir());
        try {
            activity.findViewById(R.id.save_image_btn).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
            // The failed save leaves the screen open.
            assertFalse(activity.isFinishing());

            // The wand must still work after the failed save, and no dialog may be left showing.
            tapWand(W / 2, H - 10);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Removed even when an assertion fails, so the folder cannot break other saves.
            inTheWay.delete();
        }
    }

    @Test
    public void thresholdChangeRunsTheFillAgain() throws Exception {
        openWithTwoBands();
        tapWand(W / 2, H - 10);
        // At the start threshold the top band, 40 away in red, is not taken into the fill.
        assertEquals(TOP, shown(W / 2, 10));

        SeekBar threshold = activity.findViewById(R.id.sb_threshold);
        threshold.setProgress(40); // threshold 50
        // Setting progress from code does not call onStopTrackingTouch, and that callback is where
        // the fill is run again, so the test calls it directly.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        // A difference of 40 is now within a threshold of 50, so the fill also clears the top
        // band.
        waitFor(() -> Color.alpha(shown(W / 2, 10)) == 0);
        assertEquals(0, Color.alpha(shown(W / 2, H - 10)));
    }

    @Test
    public void undoRestoresAndRedoReappliesTheFill() throws Exception {
        openWithTwoBands();
        tapWand(W / 2, H - 10);

        clickAndJoinWorker(R.id.iv_undo);
        waitFor(() -> shown(W / 2, H - 10) == BOTTOM);
        // After undoing the only fill, the undo counter shows 0.
        assertEquals("0", ((android.widget.TextView) activity.findViewById(R.id.tv_undo_counter)).getText().toString());

        clickAndJoinWorker(R.id.iv_redo);
        waitFor(() -> Color.alpha(shown(W / 2, H - 10)) == 0);
        assertEquals(TOP, shown(W / 2, 10));
    }

    @Test
    public void saveReturnsOkWithTheErasedPictureAtTheEditorsPath() throws Exception {
        openWithTwoBands();
        tapWand(W / 2, H - 10);

        activity.findViewById(R.id.save_image_btn).performClick();
        waitFor(activity::isFinishing);

        // The screen finishes with RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The erased picture is read from TEMP_IMAGE_PATH, where the caller looks for it.
        Bitmap saved = BitmapFactory.decodeFile(AppConstants.TEMP_IMAGE_PATH);
        assertNotNull(saved);
        assertEquals(0, Color.alpha(saved.getPixel(W / 2, H - 10)));
        assertEquals(TOP, saved.getPixel(W / 2, 10));
    }

    @Test
    public void restoreBrushPaintsTheOriginalBack() throws Exception {
        openWithTwoBands();
        tapWand(W / 2, H - 10);

        activity.findViewById(R.id.ll_restore).performClick();
        float fingerY = H - 10 + eraser.getOffset();
        // Stroke along row H − 10 from x = 100 to x = 260, painted on the already erased bottom
        // band.
        touch(eraser, MotionEvent.ACTION_DOWN, 100, fingerY);
        touch(eraser, MotionEvent.ACTION_MOVE, 180, fingerY);
        touch(eraser, MotionEvent.ACTION_MOVE, 260, fingerY);
        touch(eraser, MotionEvent.ACTION_UP, 260, fingerY);

        // Column 180 lies under the stroke, so its original colour is back; column 30 is left of
        // the stroke and stays clear.
        assertEquals(BOTTOM, shown(180, H - 10));
        assertEquals(0, Color.alpha(shown(30, H - 10)));
    }

    @Test
    public void zoomPinchScalesThePictureAndTheBrushFollows() throws Exception {
        openWithTwoBands();
        activity.findViewById(R.id.ll_zoom).performClick();
        ViewGroup mainLayout = activity.findViewById(R.id.main_rel);

        // One finger goes down, then a second one 100 px from it; moving apart to 200 px doubles
        // the span, so the scale becomes 200 / 100 = 2.
        mainLayout.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 0));
        // ACTION_POINTER_DOWN with pointer index 1 packed into the action's index bits, marking
        // the second finger.
        mainLayout.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
        mainLayout.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, 200));
        assertEquals(2f, mainLayout.getScaleX(), 0.01f);

        // Returning to Auto passes the layout's scale of 2 on to the eraser's brush.
        activity.findViewById(R.id.ll_auto).performClick();
        assertEquals(2f, eraser.scale, 0.01f);
    }

    @Test
    public void backdropButtonCyclesTheCheckerBackdrops() throws Exception {
        openWithTwoBands();
        android.widget.ImageView backdrop = activity.findViewById(R.id.tbg_img);
        // The first backdrop has a white top-left corner.
        assertEquals(Color.WHITE, ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getPixel(0, 0));

        // The button shows the backdrop its next tap brings: tbg1 (already shown), then tbg2.
        activity.findViewById(R.id.iv_bg).performClick();
        // After two taps the backdrop's top-left corner is black.
        activity.findViewById(R.id.iv_bg).performClick();
        assertEquals(Color.BLACK, ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void unreadablePictureClosesTheScreenWithAMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File notAPicture = new File(context.getCacheDir(), "not_a_picture.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            // Four bytes of text that no image decoder accepts.
            out.write("text".getBytes());
        }
        activity = start(notAPicture.getPath());
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rows below h / 2 are TOP and the rest are BOTTOM: for h = 160, rows 0 to 79 and 80 to 159.
     */
    private void openWithTwoBands() throws Exception {
        openWithTwoBands(W, H);
    }

    private void openWithTwoBands(int w, int h) throws Exception {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                picture.setPixel(x, y, y < h / 2 ? TOP : BOTTOM);
            }
        }
        open(picture);
    }

    private void open(Bitmap picture) throws Exception {
        int w = picture.getWidth();
        // Every call writes to the same cache file, bands.png.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bands.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = start(file.getPath());
        ViewGroup mainLayout = activity.findViewById(R.id.main_rel);
        // The eraser view is added asynchronously after the picture loads, so the test waits for
        // it.
        waitFor(() -> mainLayout.getChildCount() == 2);
        eraser = (MagicEraserView) mainLayout.getChildAt(1);
        // Equal widths show the view holds the loaded picture at full size.
        assertEquals(w, ((BitmapDrawable) eraser.getDrawable()).getBitmap().getWidth());
        // Auto is selected so every test starts with the wand.
        activity.findViewById(R.id.ll_auto).performClick();
    }

    /** The intent WwjFirstActivity's Auto sends. */
    private static WwjEraserActivity start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwjEraserActivity.class);
        intent.putExtra("eraseImage", path);
        return Robolectric.buildActivity(WwjEraserActivity.class, intent).setup().get();
    }

    /**
     * A finger on the screen where picture point (x, y) is shown; the wand works at the point
     * `getOffset()` (dp, here px) above the finger.
     */
    private void tapWand(int x, int y) throws Exception {
        float[] finger = {x, y};
        // The image matrix turns picture coordinates into view coordinates in place.
        eraser.getImageMatrix().mapPoints(finger);
        float fingerY = finger[1] + eraser.getOffset();
        long now = SystemClock.uptimeMillis();
        eraser.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, finger[0], fingerY, 0));
        // The up comes 50 ms after the down with no movement, so the gesture is a tap.
        eraser.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, finger[0], fingerY, 0));
        // The helper waits for the tapped pixel to turn clear, so it only suits taps that erase
        // that pixel.
        waitFor(() -> Color.alpha(shown(x, y)) == 0);
    }

    /** One touch event, then the frames the screen draws after it. */
    private static void touch(MagicEraserView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // The canvas is W by H whatever the view's size; drawing twice lets work queued by the
        // first frame show in the second.
        Canvas screen = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        view.draw(screen);
        view.draw(screen);
    }

    /** `count` fingers on a row, `span` px apart. */
    private static MotionEvent fingers(int action, int count, float span) {
        // Pointer ids run from 0 to count − 1, and every finger is on y = 80.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // For count 2 and span 100, the fingers sit at x = 100 and x = 200.
            coords[i].x = 100 + i * span;
            coords[i].y = 80;
        }
        long now = SystemClock.uptimeMillis();
        // No meta or button state, a precision of 1 on both axes, and zero for device, edge flags,
        // source and flags.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Undo and redo run on a plain thread of their own: the picture is read once it is done. */
    private void clickAndJoinWorker(int buttonId) throws InterruptedException {
        // The threads alive before the click; only new threads with the default "Thread-" name are
        // joined, for up to 5 s each.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(buttonId).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(5000);
        }
    }

    private int shown(int x, int y) {
        // Reads the view's current drawable each time, so it follows whatever bitmap an undo or
        // redo puts in place.
        return ((BitmapDrawable) eraser.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 20 ms virtual idling plus a 10 ms real sleep. The idle after the loop runs
        // anything the last change posted before the final assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
