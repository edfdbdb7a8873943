/*
 * Tests NeonBrushActivity as opened from the editor's bottom list. A stroke drawn on its
 * PhotoEditorView must reach the picture the editor shows, and a save that cannot be written must
 * leave both screens as they were. Setup and helpers come from WwjFinalActivityTest.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjFinalActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonBrushActivityTest {

    @Before
    public void setUp() {
        new WwjFinalActivityTest().setUp();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aStrokeDrawnOnThePhotoIsInThePictureTheEditorGets() throws Exception {
        WwjFinalActivity editor = openEditor(picture(400, 300, PHOTO));
        tap(editor.findViewById(R.id.rv_bottom), 2);
        NeonBrushActivity neon = next(editor, NeonBrushActivity.class);

        PhotoEditorView canvas = neon.findViewById(R.id.photoEditorView);
        // The DrawingView is found among the canvas's children by type; if several match, the last
        // one is kept.
        View drawing = null;
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof DrawingView) drawing = canvas.getChildAt(i);
        }
        float y = drawing.getHeight() / 2f;
        // Event times grow with x from a single down time, so the drawing view sees one gesture in
        // time order.
        long now = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The moves run from x 20 in steps of 10 up to 10 px short of the right edge, along the
        // vertical middle.
        for (int x = 20; x < drawing.getWidth() - 10; x += 10) {
            drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, drawing.getWidth() - 10, y, 0));
        idle();

        neon.findViewById(R.id.linearSave).performClick();
        waitUntil(neon::isFinishing);
        Bitmap shown = shown(editor);
        // Points are read at the drawing view's left and top plus the touch position; at the
        // stroke the pixel is RED, and 40 px above it the pixel is the photo's.
        assertEquals(Color.RED, shown.getPixel(drawing.getLeft() + drawing.getWidth() / 2, drawing.getTop() + (int) y));
        assertEquals(PHOTO, shown.getPixel(drawing.getLeft() + drawing.getWidth() / 2, drawing.getTop() + (int) y - 40));
        // the photo's shape, with no see-through band above or below it
        assertEquals(PHOTO, shown.getPixel(0, 0));
        assertEquals(PHOTO, shown.getPixel(0, shown.getHeight() - 1));
    }

    @Test
    public void aSaveThatCannotBeWrittenKeepsTheScreenOpenAndSaysSo() throws Exception {
        WwjFinalActivity editor = openEditor();
        tap(editor.findViewById(R.id.rv_bottom), 2);
        NeonBrushActivity neon = next(editor, NeonBrushActivity.class);
        Bitmap before = shown(editor);
        // a folder where the picture has to be written
        File working = workingFile(neon);
        assertTrue(working.delete() && working.mkdir());

        neon.findViewById(R.id.linearSave).performClick();
        // Waits for the something_went_wrong toast rather than a fixed delay, then checks that the
        // tool stayed open and the editor still holds the same bitmap object.
        waitUntil(() -> neon.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(neon.isFinishing());
        assertSame(before, shown(editor));
    }
}
