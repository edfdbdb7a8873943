/*
 * Robolectric tests that drive the final editor screen the way a user would. Each test opens the
 * screen on a saved plain-colour picture through openEditor and taps rows of its header and bottom
 * menus with synthetic finger events. It then checks the layers added to the EditorView, the
 * bitmap it shows, the files it writes or the activity it starts next. Static state on
 * WwjFinalActivity is reset before every test, and the package-private helpers are shared with
 * other tool tests here. Most helpers end by draining the main looper, so a caller can assert
 * right after a tap.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.EditorView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.StickerDialog;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.TextArtView;
import com.google.android.gms.ads.FullScreenAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjFinalActivityTest {

    /**
     * Colour of the default opened picture. Save and reset checks compare against it to prove that
     * the photo itself, not a layer, is what lies underneath.
     */
    static final int PHOTO = Color.BLUE;

    /**
     * The activity keeps the bitmap and the selected path and uri lists in static fields, which
     * live for the whole test JVM. Without this reset, a picture or list left by an earlier test
     * would leak into the next one.
     */
    @Before
    public void setUp() {
        WwjFinalActivity.finalBitmap = null;
        WwjFinalActivity.selectedImagePaths = new ArrayList<>();
        WwjFinalActivity.selectedImageUris = new ArrayList<>();
    }

    @Test
    public void stickerAndEmojiPickedInTheSheetEachAddOneLayer() {
        WwjFinalActivity editor = openEditor();
        pickInSheet(editor, StickerDialog.StickerAdapter.class);
        assertEquals(1, layers(editor).size());
        // pickInSheet reopens the sheet on every call, so the second pick must add a second layer
        // rather than replace the first.
        pickInSheet(editor, StickerDialog.EmojiAdapter.class);
        assertEquals(2, layers(editor).size());
        TextView emoji = layers(editor).get(1).findViewById(R.id.tv_text);
        // Character.toChars turns a code point above 0xFFFF into its two-char surrogate pair,
        // which is how the TextView holds the emoji.
        assertEquals(new String(Character.toChars(0x1F600)), emoji.getText().toString());
    }

    @Test
    public void stickerSheetOpensInViewAndAFingerOnAStickerAddsIt() {
        WwjFinalActivity editor = openEditor();
        ViewPager pager = openSheet(editor);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // this relies on the sheet's first page being laid out after openSheet.
        View sticker = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView;
        int[] at = new int[2];
        sticker.getLocationInWindow(at);
        // The finger goes to the root view at window coordinates, so the event travels down the
        // whole hierarchy, including the sheet, as a real touch would, instead of calling
        // performClick on the row.
        touch(sticker.getRootView(), at[0] + sticker.getWidth() / 2f, at[1] + sticker.getHeight() / 2f);
        assertEquals(1, layers(editor).size());
    }

    @Test
    public void textureAsksAndPutsTheLayersIntoThePictureItOpens() {
        WwjFinalActivity editor = openEditor();
        pickInSheet(editor, StickerDialog.StickerAdapter.class);
        // Header row 5 asks a confirmation question before leaving; the positive button below
        // accepts it.
        tap(editor.findViewById(R.id.rv_header), 5);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question instanceof AlertDialog && question.isShowing());
        ((AlertDialog) question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // next checks that the texture screen was started and builds it from the sent intent. The
        // working file it opens must already hold the flattened layers.
        next(editor, WwjTextureActivity.class);
        Bitmap opened = BitmapFactory.decodeFile(workingFile(editor).getPath());
        // emoji_1, the sticker, is in the picture the texture screen opens
        assertEquals(0xFFFFC107, opened.getPixel(opened.getWidth() / 2, opened.getHeight() / 2));
    }

    @Test
    public void textLayerIsAddedAndEdited() {
        WwjFinalActivity editor = openEditor();
        // Bottom row 1 opens the text input dialog that typeAndFinish fills in.
        tap(editor.findViewById(R.id.rv_bottom), 1);
        typeAndFinish("Winter");
        TextArtView layer = (TextArtView) layers(editor).get(0);
        assertEquals("Winter", ((TextView) layer.findViewById(R.id.tv_text)).getText().toString());

        // The test relies on two taps on an existing text layer to reopen the input dialog,
        // prefilled with the layer's current text.
        tapView(layer);
        tapView(layer);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.et_text);
        assertEquals("Winter", input.getText().toString());
        typeAndFinish("Snow");
        // Editing must rewrite the same layer: the count stays 1, and the reference taken before
        // the edit now shows the new text.
        assertEquals(1, layers(editor).size());
        assertEquals("Snow", ((TextView) layer.findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void saveWritesAPictureThatHoldsTheLayers() {
        WwjFinalActivity editor = openEditor();
        pickInSheet(editor, StickerDialog.StickerAdapter.class);
        tap(editor.findViewById(R.id.rv_bottom), 3);
        // Bottom row 3 saves the picture. idleFor advances the looper clock by 200 ms, so delayed
        // posts run as well; a plain idle runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Only names of the form WWJS_ plus digits plus .png are counted. Exactly one such file is
        // expected, so a second save or a stale file fails the test.
        File[] saved = new File(new AppUtils(editor).getImageFolder()).listFiles((d, name) -> name.matches("WWJS_\\d+\\.png"));
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // emoji_1 is a yellow disc placed in the middle of the editor
        assertEquals(0xFFFFC107, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        // A point 70 pixels above the centre must still be the photo. This shows the sticker was
        // drawn over the picture and does not fill it.
        assertEquals(PHOTO, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2 - 70));
    }

    @Test
    public void resetBringsBackTheOpenedPictureWithoutLayers() {
        WwjFinalActivity editor = openEditor();
        pickInSheet(editor, StickerDialog.StickerAdapter.class);
        // Calling the static MosaicActivity.resultListener directly replaces the shown picture
        // with a 100x100 green bitmap without starting that screen.
        MosaicActivity.resultListener.onBitmapReady(picture(100, 100, Color.GREEN));
        idle();
        assertEquals(Color.GREEN, shown(editor).getPixel(50, 50));

        // Header row 4 resets the screen. Afterwards the layers are gone, the width is back to
        // 240, and (120,160), the centre of the 240x320 picture, is blue again. The working file
        // on disk is rewritten as well.
        tap(editor.findViewById(R.id.rv_header), 4);
        assertEquals(0, layers(editor).size());
        assertEquals(240, shown(editor).getWidth());
        assertEquals(PHOTO, shown(editor).getPixel(120, 160));
        Bitmap working = BitmapFactory.decodeFile(workingFile(editor).getPath());
        assertEquals(PHOTO, working.getPixel(working.getWidth() / 2, working.getHeight() / 2));
    }

    @Test
    public void focusAndMagicBrushResultsComeBackFromTheirHeaderButtons() throws Exception {
        WwjFinalActivity editor = openEditor();
        Bitmap opened = shown(editor);
        tap(editor.findViewById(R.id.rv_header), 0);
        // Header row 0 opens the focus tool. Its save works in the background, so waitUntil polls
        // until the tool finishes before the editor's bitmap is read.
        WwjBlurActivity focus = next(editor, WwjBlurActivity.class);
        focus.findViewById(R.id.linearSave).performClick();
        waitUntil(focus::isFinishing);
        Bitmap focused = shown(editor);
        // The reference comparison proves the editor now shows a new bitmap object, with the
        // opened picture's 240x320 size kept.
        assertTrue(focused != opened && focused.getWidth() == 240 && focused.getHeight() == 320);

        tap(editor.findViewById(R.id.rv_header), 1);
        WwjMagicBrushActivity magic = next(editor, WwjMagicBrushActivity.class);
        View drawView = magic.findViewById(R.id.drawView);
        // A single tap in the middle of the draw view has to change the result, so the magic brush
        // output must differ from the focus output.
        touch(drawView, drawView.getWidth() / 2f, drawView.getHeight() / 2f);
        magic.findViewById(R.id.linearSave).performClick();
        waitUntil(magic::isFinishing);
        assertFalse(shown(editor).sameAs(focused));
    }

    @Test
    public void aTapActsOnceAndStaysHighlightedAfterTheMenusWereRebuilt() {
        WwjFinalActivity editor = openEditor();
        // closing the sticker sheet rebuilds the menus, as the resume before it did
        editor.onDialogCancelled();
        idle();
        RecyclerView header = editor.findViewById(R.id.rv_header);
        tap(header, 0);
        // getNextStartedActivity removes the intent it returns. A null on the second call
        // therefore proves the tap started exactly one activity, even after the menus were
        // rebuilt.
        assertEquals(WwjBlurActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The 100 ms advance lets the row highlight settle before its text colour is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView focus = header.getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_item);
        assertEquals(editor.getColor(R.color.textLightIndigo), focus.getCurrentTextColor());
    }

    @Test
    public void anAdThatFailsToShowStillOpensTheFolder() {
        WwjFinalActivity editor = openEditor();
        // failToShow is a static flag shared by every test in the JVM. The finally block restores
        // it so later tests see ads behave normally.
        FullScreenAd.failToShow = true;
        try {
            // Bottom row 4 goes to the folder screen, which must open even when the ad fails.
            tap(editor.findViewById(R.id.rv_bottom), 4);
            idle();
            assertEquals(WwjFolderActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        } finally {
            FullScreenAd.failToShow = false;
        }
    }

    // --- helpers, also used by the tool tests of this package ---

    /** The editor opened the way WwjFirstActivity opens it, on a 240x320 blue picture. */
    static WwjFinalActivity openEditor() {
        return openEditor(picture(240, 320, PHOTO));
    }

    /**
     * Storage and camera permissions are granted first, so no permission screen opens. The photo
     * is saved as composed.png in the app image directory, and its path is sent as "editedFile",
     * the extra WwjFirstActivity sends. setup runs create, start and resume, and idle drains what
     * those calls posted.
     */
    static WwjFinalActivity openEditor(Bitmap photo) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File composed = save(photo, new AppUtils(app).getImageDirectory() + "composed.png");
        Intent intent = new Intent(app, WwjFinalActivity.class).putExtra("editedFile", composed.getPath());
        WwjFinalActivity editor = Robolectric.buildActivity(WwjFinalActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * ARGB_8888 filled with eraseColor gives a uniform opaque picture, so a pixel check anywhere
     * in it has an exact expected value.
     */
    static Bitmap picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * PNG is lossless, so decoded pixels match the source exactly; the quality value 100 has no
     * effect on PNG. Any I/O failure becomes an AssertionError, so the test fails here rather than
     * later on a null bitmap.
     */
    static File save(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new File(path);
    }

    /**
     * The name has to match the file the editor and its tool screens write their working picture
     * to, so that tests can read it back.
     */
    static File workingFile(Activity activity) {
        return new File(new AppUtils(activity).getImageDirectory(), "wwj_working_image.png");
    }

    static Bitmap shown(WwjFinalActivity editor) {
        EditorView view = editor.findViewById(R.id.photoEditorView);
        // The cast assumes the EditorView's source ImageView holds a BitmapDrawable.
        return ((BitmapDrawable) view.getSource().getDrawable()).getBitmap();
    }

    static ArrayList<View> layers(WwjFinalActivity editor) {
        EditorView view = editor.findViewById(R.id.photoEditorView);
        ArrayList<View> layers = new ArrayList<>();
        // Child 0 is the source image, so counting starts at 1. An empty list means no layers have
        // been added.
        for (int i = 1; i < view.getChildCount(); i++) layers.add(view.getChildAt(i));
        return layers;
    }

    /** The activity the screen started, built with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the very intent that was sent, so it receives every extra, as
        // a real start would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // This runs only tasks that are already due and never moves the clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the tool's background work to come back on the main thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The loop polls up to 800 times with real 25 ms sleeps, about 20 seconds in all. The
        // sleeps give background threads time to finish, and idle runs the callbacks they post to
        // the main thread. The final assert fails if the condition never became true.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A finger tap on the row at position of a menu. */
    static void tap(RecyclerView menu, int position) {
        // Row left and top are in the RecyclerView's coordinates, so the touch lands at the row's
        // centre and goes through the menu's own touch handling. findViewByPosition returns null
        // for a row that is not laid out.
        View row = menu.getLayoutManager().findViewByPosition(position);
        touch(menu, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    static void tapView(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, so together they form a single gesture. The UP comes 40
        // ms later at the same point, which reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the sticker sheet from the bottom menu and picks the first entry of one tab. */
    /** Bottom menu "sticker": the sheet's pages. */
    private static ViewPager openSheet(WwjFinalActivity editor) {
        // Bottom row 0 shows the StickerDialog as a fragment, found here by type. get() throws if
        // no such fragment was added.
        tap(editor.findViewById(R.id.rv_bottom), 0);
        StickerDialog sheet = (StickerDialog) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StickerDialog).findFirst().get();
        return sheet.getDialog().findViewById(R.id.bottom_sheet_viewpager);
    }

    static void pickInSheet(WwjFinalActivity editor, Class<?> tab) {
        ViewPager pager = openSheet(editor);
        // Only pages the ViewPager has already created are its children, and the tab is matched by
        // its adapter's class, not by page order. If no page matches, nothing is picked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView page = (RecyclerView) pager.getChildAt(i);
            if (tab.isInstance(page.getAdapter())) {
                page.findViewHolderForAdapterPosition(0).itemView.performClick();
            }
        }
        idle();
    }

    private static void typeAndFinish(String text) {
        // This relies on the text input dialog being the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_text)).setText(text);
        dialog.findViewById(R.id.tv_done).performClick();
        idle();
    }
}
