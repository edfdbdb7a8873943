/*
 * Checks the focus-blur screen: a band the user drags or taps stays sharp while the rest is
 * blurred, Save hands the result to the ToolListener and writes it to the working file, and Back
 * writes WwjFinalActivity's picture instead. setUp swaps Rx's io and main-thread schedulers for
 * trampoline, so the screen's background work runs at once on the calling thread. tearDown resets
 * those schedulers and clears the static finalBitmap so nothing leaks into the next test. The
 * checkerboard makes sharpness measurable: an untouched pixel equals the source exactly, and a
 * blurred one lands between black and white.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ToolListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjBlurActivityTest {

    private final List<Bitmap> applied = new ArrayList<>();
    private File workingFile;
    private Bitmap picture;

    @Before
    public void setUp() throws Exception {
        // Trampoline runs each task on the calling thread, so a click's whole pipeline is finished
        // when performClick returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // Only focus results are recorded; magic results are ignored by these tests.
        new WwjBlurActivity().setBlurListener(new ToolListener() {
            @Override
            public void onFocusApplied(Bitmap bitmap) {
                applied.add(bitmap);
            }

            @Override
            public void onMagicApplied(Bitmap bitmap) {
            }
        });
        // A black and white checkerboard of 4 px cells: sharp pixels are black or white, blurred
        // ones grey.
        picture = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                // For example, (0, 0) gives 0 + 0, which is even, so black; (5, 0) gives 1 + 0,
                // which is odd, so white. Cells flip every 4 pixels along both axes.
                picture.setPixel(x, y, ((x / 4 + y / 4) % 2 == 0) ? Color.BLACK : Color.WHITE);
            }
        }
        workingFile = new File(new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png");
        try (FileOutputStream out = new FileOutputStream(workingFile)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        // finalBitmap is static, so leaving a test's picture here would change what the next
        // test's Back writes.
        WwjFinalActivity.finalBitmap = null;
    }

    @Test
    public void savedFocusIsSharpInsideTheBandAndBlurredOutside() {
        WwjBlurActivity activity = start();
        View main = activity.findViewById(R.id.relativeMain);
        // The picture spans the 320 px screen (2 screen px per picture px); the band starts
        // centred at (160, 160) screen px and 120 px wide. Dragging 20 px down centres it on
        // picture row 90, fully sharp from row 75 to 105.
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, MotionEvent.ACTION_MOVE, 100, 120);
        touch(main, MotionEvent.ACTION_UP, 100, 120);
        // Runs whatever the touch posted before Save reads the band.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.linearSave).performClick();

        assertEquals(1, applied.size());
        Bitmap result = applied.get(0);
        // A step of 7 over 4-pixel cells samples both black and white cells.
        for (int x = 0; x < 160; x += 7) {
            // Rows 90 and 80 lie inside the sharp span of rows 75 to 105, so they must match the
            // source exactly.
            assertEquals(picture.getPixel(x, 90), result.getPixel(x, 90));
            assertEquals(picture.getPixel(x, 80), result.getPixel(x, 80));
            int outside = Color.red(result.getPixel(x, 20));
            // Red strictly between 60 and 195 is neither black (0) nor white (255), so the pixel
            // was mixed with its neighbours.
            assertTrue("grey at " + x + ": " + outside, outside > 60 && outside < 195);
        }
        // sameAs compares size, config and every pixel, so the file holds exactly the bitmap
        // handed to the listener.
        assertTrue(BitmapFactory.decodeFile(workingFile.getPath()).sameAs(result));
    }

    @Test
    public void tapMovesTheBand() {
        WwjBlurActivity activity = start();
        View main = activity.findViewById(R.id.relativeMain);
        // A tap at screen y 60 centres the band on picture row 30; the fade clips then redraw it.
        touch(main, MotionEvent.ACTION_DOWN, 100, 60);
        touch(main, MotionEvent.ACTION_UP, 100, 60);
        // Three seconds of virtual time let the fade animations end and the band be redrawn before
        // Save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.findViewById(R.id.linearSave).performClick();
        Bitmap result = applied.get(0);
        for (int x = 0; x < 160; x += 7) {
            assertEquals(picture.getPixel(x, 30), result.getPixel(x, 30));
            // Row 120 is far below a band centred on row 30, so it must be blurred.
            int outside = Color.red(result.getPixel(x, 120));
            assertTrue("grey at " + x + ": " + outside, outside > 60 && outside < 195);
        }
    }

    @Test
    public void backWritesTheFinalEditorsPictureAndHandsNothing() {
        Bitmap current = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.BLUE);
        // Set before the screen starts, so the screen can pick it up when Back is pressed.
        WwjFinalActivity.finalBitmap = current;
        WwjBlurActivity activity = start();
        activity.onBackPressed();

        // Back must not call the listener, only rewrite the working file.
        assertTrue(applied.isEmpty());
        assertTrue(BitmapFactory.decodeFile(workingFile.getPath()).sameAs(current));
        assertTrue(activity.isFinishing());
    }

    /**
     * The idle runs work that the screen posted during setup before the test touches it.
     */
    private static WwjBlurActivity start() {
        WwjBlurActivity activity = Robolectric.buildActivity(WwjBlurActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Down time and event time are the same moment, with no modifier keys. The event is recycled
     * after dispatch, which is safe because dispatch is synchronous.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
