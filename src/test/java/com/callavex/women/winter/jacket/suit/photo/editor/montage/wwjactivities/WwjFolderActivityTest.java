/*
 * Checks the saved-pictures screen: pictures written where the final editor writes them appear in
 * its grid with the newest first, a tap starts the upload screen with that picture's path, and an
 * empty folder shows only its empty-state text. The helpers write single-colour PNGs, send real
 * touch events to the grid and read back the posted file's pixel to tell which picture was sent.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WwjFolderActivityTest {

    /** Saves a picture as the final editor does: getImageFolder()/WWJS_<seconds>.png. */
    private static void save(long seconds, int color) throws Exception {
        // Each picture is one solid colour, so any one pixel of the posted file shows which
        // picture it was.
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(PostsTestSupport.appUtils().getImageFolder() + "WWJS_" + seconds + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The modification time is set in milliseconds from the same seconds value used in the
        // name, so save(2000) is newer than save(1000) by both name and time.
        file.setLastModified(seconds * 1000);
    }

    /** A tap on the grid cell, as the finger gives it. */
    private static void tap(RecyclerView grid, int position) {
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the grid, so this is the cell's centre in the grid's
        // own coordinates, which is where dispatchTouchEvent expects it.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the grid sees a tap and not a
        // drag.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int postedColor(WwjFolderActivity activity, RecyclerView grid, int position) throws Exception {
        tap(grid, position);
        // The upload screen is started asynchronously, so this polls until an intent is queued;
        // getNextStartedActivity then takes it off the queue, so the next call sees the next
        // start.
        PostsTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(WwjUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("folder", upload.getStringExtra("from"));
        // Pixel (5, 5) lies inside the 30 by 20 picture.
        return BitmapFactory.decodeFile(upload.getStringExtra("filePath")).getPixel(5, 5);
    }

    @Test
    public void gridShowsSavedPicturesNewestFirstAndATapPostsThatOne() throws Exception {
        save(1000, 0xFF1565C0);
        save(2000, 0xFFC62828);
        WwjFolderActivity activity = Robolectric.buildActivity(WwjFolderActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_folder);
        // Running the main looper's pending work lets the grid's items load before the counts are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        // Position 0 must hold the picture saved at 2000 seconds and position 1 the one saved at
        // 1000, which is the newest-first order.
        assertEquals(0xFFC62828, postedColor(activity, grid, 0));
        assertEquals(0xFF1565C0, postedColor(activity, grid, 1));
    }

    @Test
    public void emptyFolderShowsItsEmptyState() {
        WwjFolderActivity activity = Robolectric.buildActivity(WwjFolderActivity.class).setup().get();

        // No picture is saved in this test, so the empty text shows and the grid is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv_folder).getVisibility());
    }
}
