/*
 * Runs the art-effect screen end to end against a local PostsServer that listens on a free port.
 * setUp points the app's config at the server's art path, records every bitmap the art listener
 * receives, and writes a plain red working picture for the screen to load. Network and Glide
 * threads really run here, so waitFor alternates idling the paused main looper with real sleeps
 * until a condition holds. Effect items are reached through the RecyclerView's view holders. A new
 * result is detected by bitmap identity, because the screen replaces the shown Bitmap object.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.PostsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjArtActivityTest {

    /**
     * A fresh directory per test serves as the server's root and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so this list always starts empty.
     */
    private final List<Bitmap> applied = new ArrayList<>();
    private PostsServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the one that was chosen.
        server = new PostsServer(0, serverFolder.getRoot()).start();
        // Every test begins with the server's own art path; a test may override it before starting
        // the screen.
        setArtUrl(server.url() + "art/");
        // The final editor registers itself and writes its picture, a plain red, to the working file.
        new WwjArtActivity().setArtListener(applied::add);
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        // Written under AppUtils' image directory as IMAGE_FILE_NAME plus ".png", which is where
        // the screen is expected to find the picture it edits.
        File working = new File(new AppUtils(RuntimeEnvironment.getApplication()).getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png");
        try (FileOutputStream out = new FileOutputStream(working)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unlockedEffectShowsTheServersResultAndSaveHandsItOn() throws Exception {
        WwjArtActivity activity = startWithEffects();
        // Position 0 has no lock overlay, so a tap applies it at once.
        assertEquals(View.GONE, item(activity, 0).findViewById(R.id.relativeLocked).getVisibility());
        Bitmap shown = artBitmap(activity);
        // Effect 1, art-sketch, is open: a plain picture has no edges and comes back white.
        item(activity, 0).findViewById(R.id.imageView).performClick();
        // The != is a reference comparison: it turns true as soon as a different Bitmap object is
        // shown.
        waitFor(() -> artBitmap(activity) != shown);

        activity.findViewById(R.id.linearSave).performClick();
        waitFor(() -> !applied.isEmpty());
        Bitmap result = applied.get(0);
        // The 200 px input comes back 960 px wide, so the width proves the server's output was
        // used; (480, 240) is a pixel well inside it.
        assertEquals(960, result.getWidth());
        assertNear(Color.WHITE, result.getPixel(480, 240));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockedEffectAsksForTheVideoAndIsAppliedAfterTheReward() throws Exception {
        WwjArtActivity activity = startWithEffects();
        // Position 1 carries the lock overlay, so a tap must ask for the video before anything is
        // applied.
        assertEquals(View.VISIBLE, item(activity, 1).findViewById(R.id.relativeLocked).getVisibility());
        Bitmap shown = artBitmap(activity);
        item(activity, 1).findViewById(R.id.imageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Same object as before the tap: nothing was applied while the dialog was up.
        assertEquals(shown, artBitmap(activity));

        // The watch button stands for a completed rewarded video.
        dialog.findViewById(R.id.ll_watch).performClick();
        // Effect 2 is art-negative: red (200, 40, 40) comes back as (55, 215, 215).
        waitFor(() -> artBitmap(activity) != shown);
        // Each channel is 255 minus the input: 255 − 200 = 55 and 255 − 40 = 215.
        assertNear(Color.rgb(55, 215, 215), artBitmap(activity).getPixel(480, 240));
        // After the reward the lock overlay is gone from the item.
        assertEquals(View.GONE, item(activity, 1).findViewById(R.id.relativeLocked).getVisibility());
    }

    @Test
    public void serverAnsweringWithoutALinkLeavesThePictureUnchanged() throws Exception {
        // This path answers with code "0" and the message "busy", and gives no output file link.
        server.register("/broken/", ex -> server.sendCode(ex, "0", "busy"));
        setArtUrl(server.url() + "broken/");
        WwjArtActivity activity = startWithEffects();
        Bitmap shown = artBitmap(activity);
        item(activity, 0).findViewById(R.id.imageView).performClick();
        // The screen reports the failure with a toast, and the picture stays the same object.
        waitFor(() -> activity.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, artBitmap(activity));

        activity.findViewById(R.id.linearSave).performClick();
        // With no effect applied, Save refuses with please_add_art and never reaches the listener.
        assertEquals(activity.getString(R.string.please_add_art), ShadowToast.getTextOfLatestToast());
        assertTrue(applied.isEmpty());
    }

    @Test
    public void resultThatCannotBeDownloadedEndsTheWaitWithAMessage() throws Exception {
        // Any request for the result file throws, so the upload succeeds but the download fails.
        server.register("/art/output/", ex -> {
            throw new FileNotFoundException("no result file");
        });
        WwjArtActivity activity = startWithEffects();
        Bitmap shown = artBitmap(activity);
        item(activity, 0).findViewById(R.id.imageView).performClick();
        waitFor(() -> activity.getString(R.string.something_went_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be closed after the failure, not left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(shown, artBitmap(activity));
    }

    @Test
    public void emptyArtUrlClosesTheScreen() {
        // An empty art URL makes the screen show art_effect_down and finish without contacting the
        // server.
        setArtUrl("");
        WwjArtActivity activity = Robolectric.buildActivity(WwjArtActivity.class).setup().get();
        assertEquals(activity.getString(R.string.art_effect_down), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the whole art config for PostsTestSupport. The API base always points at the server,
     * and only the art URL varies between tests. Results are expected under "output/", named by
     * the "output_file" field of the reply.
     */
    private void setArtUrl(String artUrl) {
        Map<String, Object> config = new HashMap<>();
        config.put("api_base_url", server.url());
        config.put("art_url", artUrl);
        config.put("art_url_key", "/apply");
        config.put("art_file_to_upload_key", "image");
        config.put("art_output_file_link_key", "output_file");
        config.put("art_output_file_link_key_folder", "output/");
        PostsTestSupport.setConfig(config);
    }

    /**
     * Waits until a view holder exists at position 2, which means the adapter is set and at least
     * three effects are laid out.
     */
    private static WwjArtActivity startWithEffects() throws InterruptedException {
        WwjArtActivity activity = Robolectric.buildActivity(WwjArtActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        return activity;
    }

    private static View item(WwjArtActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Returns null for a position that is not laid out, which would fail here with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Bitmap artBitmap(WwjArtActivity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.imageViewArt)).getDrawable();
        assertNotNull(drawable);
        // The cast fails if the screen shows anything other than a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Allows a difference of up to 11 in each of red, green and blue, ignores alpha, and reports
     * the actual colour in hex. For example, 55 against 60 passes, but 55 against 67 fails.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    /** Runs the main looper, and lets the network and Glide threads work, until done (20 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 20 ms virtual idling plus a 50 ms real sleep give the 20 s bound; the
        // final assertion fails if the condition never turned true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
