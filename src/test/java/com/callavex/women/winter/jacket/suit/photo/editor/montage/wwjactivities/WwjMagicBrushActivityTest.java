/*
 * Checks the magic brush screen on a 200 by 150 grey picture written to the working file it loads:
 * a stroke changes the saved picture, a full erase brings back the original, and a missing file
 * closes the screen with a message. Rx schedulers are made synchronous so saving completes inside
 * performClick, and a listener registered through a throwaway instance collects what the screen
 * applies.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjMagicBrushActivityTest {

    /**
     * Every bitmap the screen hands to onMagicApplied, in order; each test expects exactly one
     * after save.
     */
    private final List<Bitmap> applied = new ArrayList<>();
    private File workingFile;
    private Bitmap picture;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Trampoline runs io and main-thread work on the calling thread, so the save's result is
        // in applied when performClick returns; tearDown resets both handlers so other tests keep
        // real schedulers.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        // The final editor registers itself and writes its picture to the working file.
        new WwjMagicBrushActivity().setMagicBrushListener(new ToolListener() {
            @Override
            public void onFocusApplied(Bitmap bitmap) {
            }

            @Override
            public void onMagicApplied(Bitmap bitmap) {
                applied.add(bitmap);
            }
        });
        picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        // The file is the image directory plus IMAGE_FILE_NAME and ".png", which is the working
        // file the screen reads on start.
        workingFile = new File(new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png");
        try (FileOutputStream out = new FileOutputStream(workingFile)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void paintStrokeChangesTheSavedPicture() {
        WwjMagicBrushActivity activity = start();
        View drawView = activity.findViewById(R.id.drawView);
        touch(drawView, MotionEvent.ACTION_DOWN, drawView.getWidth() / 2f, drawView.getHeight() / 2f);
        // A down and an up at the centre with no move paints one dot.
        touch(drawView, MotionEvent.ACTION_UP, drawView.getWidth() / 2f, drawView.getHeight() / 2f);
        activity.findViewById(R.id.linearSave).performClick();

        assertEquals(1, applied.size());
        Bitmap result = applied.get(0);
        // The result keeps the picture's 200 px width, differs from the grey original and is the
        // same bitmap that was written back to the working file.
        assertEquals(200, result.getWidth());
        assertFalse(result.sameAs(picture));
        assertTrue(BitmapFactory.decodeFile(workingFile.getPath()).sameAs(result));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eraseRemovesThePaintAgain() {
        WwjMagicBrushActivity activity = start();
        View drawView = activity.findViewById(R.id.drawView);
        int w = drawView.getWidth();
        int h = drawView.getHeight();
        touch(drawView, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        touch(drawView, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        // The dot must show on the view before erasing, or the final check would prove nothing.
        assertTrue(hasPaint(drawView));

        activity.findViewById(R.id.linearEraser).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBarEraser)).setProgress(100);
        // Rows 50 px apart under a 100 px eraser wipe the whole view.
        touch(drawView, MotionEvent.ACTION_DOWN, 0, 0);
        // The path zigzags: for y = 0 it runs to (w, 0) then (w, 50), for y = 50 back to (0, 50)
        // then (0, 100), and so on until it passes the bottom by 50 px, so no row is skipped.
        for (int y = 0; y <= h + 50; y += 50) {
            touch(drawView, MotionEvent.ACTION_MOVE, (y / 50) % 2 == 0 ? w : 0, y);
            touch(drawView, MotionEvent.ACTION_MOVE, (y / 50) % 2 == 0 ? w : 0, y + 50);
        }
        // Lifting below the view ends the eraser stroke after the last row.
        touch(drawView, MotionEvent.ACTION_UP, 0, h + 100);
        assertFalse(hasPaint(drawView));
        activity.findViewById(R.id.linearSave).performClick();

        assertEquals(1, applied.size());
        // With all paint erased, saving gives back a bitmap equal to the original grey picture.
        assertTrue(applied.get(0).sameAs(picture));
    }

    @Test
    public void missingWorkingFileClosesWithMessage() {
        // The assert also proves setUp wrote the file.
        assertTrue(workingFile.delete());
        WwjMagicBrushActivity activity = start();
        // Without its working file the screen shows the invalid-image toast and finishes.
        assertEquals(activity.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private static WwjMagicBrushActivity start() {
        WwjMagicBrushActivity activity = Robolectric.buildActivity(WwjMagicBrushActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch, returning it to MotionEvent's pool.
        event.recycle();
    }

    private static boolean hasPaint(View drawView) {
        Bitmap shown = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn into a blank bitmap the size of the view.
        drawView.draw(new Canvas(shown));
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                // Any pixel with non-zero alpha counts as paint, so the check relies on the view
                // drawing nothing opaque when no stroke is left.
                if (Color.alpha(shown.getPixel(x, y)) != 0) return true;
            }
        }
        return false;
    }
}
