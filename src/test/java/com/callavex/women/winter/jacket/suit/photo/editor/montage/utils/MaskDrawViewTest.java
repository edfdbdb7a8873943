/*
 * Drives MaskDrawView with synthetic touches on a red 100 by 100 photo inside a 200 by 200 view,
 * then reads mainBitmap to check the erasing. One test covers an erase stroke followed by undo,
 * redo and reset. The other pans the picture first and checks that the stroke is placed in picture
 * coordinates.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskDrawViewTest {

    @Test
    public void eraseStrokeClearsPixelsAndUndoRedoResetFollowIt() {
        MaskDrawView view = redPhotoView();

        view.clearMode();
        // The brush works cursorOffset (30 px) above the finger.
        touch(view, MotionEvent.ACTION_DOWN, 20, 80);
        touch(view, MotionEvent.ACTION_MOVE, 80, 80);
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        touch(view, MotionEvent.ACTION_UP, 80, 80);
        assertEquals(0, Color.alpha(view.mainBitmap.getPixel(50, 50)));
        // Pixel 50,95 lies 45 px below the y 50 stroke, beyond the 35 px reach, so it stays red.
        assertEquals(Color.RED, view.mainBitmap.getPixel(50, 95));

        view.undo();
        assertEquals(Color.RED, view.mainBitmap.getPixel(50, 50));
        view.redo();
        assertEquals(0, Color.alpha(view.mainBitmap.getPixel(50, 50)));
        // reset brings back the untouched photo and leaves nothing to redo, so the redo after it
        // changes nothing.
        view.reset();
        assertEquals(Color.RED, view.mainBitmap.getPixel(50, 50));
        view.redo();
        assertEquals(Color.RED, view.mainBitmap.getPixel(50, 50));
    }

    @Test
    public void strokeAfterPanningLandsUnderTheFinger() {
        MaskDrawView view = redPhotoView();

        // Pan the picture 60 px to the right, then erase along view x 20..40 at y 50 (the stroke
        // drawn so far ends halfway to the last finger point).
        view.disableEditing();
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160, 100);
        touch(view, MotionEvent.ACTION_UP, 160, 100);
        view.clearMode();
        touch(view, MotionEvent.ACTION_DOWN, 20, 80);
        touch(view, MotionEvent.ACTION_MOVE, 60, 80);
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        touch(view, MotionEvent.ACTION_UP, 60, 80);

        // On the picture that is x -40..-20: a 35 px brush reaches only up to x 15.
        assertEquals(0, Color.alpha(view.mainBitmap.getPixel(5, 50)));
        assertEquals(Color.RED, view.mainBitmap.getPixel(40, 50));
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A 100x100 red photo in a 200x200 view. */
    private static MaskDrawView redPhotoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        MaskDrawView view = new MaskDrawView(activity, photo);
        // Measuring and laying out at exactly 200 by 200 gives the view its size before any touch,
        // without attaching it to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        return view;
    }
}
