/*
 * Robolectric tests for the first editing screen, where a photo sits under a suit image and can be
 * erased, faded or restored, moved and given a background before going on to the final editor.
 * setUp makes io-scheduled RxJava work run inline and opens the screen on a 200x200 green photo
 * file. The tests tap menu rows with touch events, draw strokes on the MaskDrawView and check its
 * bitmap, the suit and background ImageViews, the dialogs shown and the intents started. Results
 * from the gallery, camera, cropper, eraser and permission screens are fed back through
 * ShadowActivity.receiveResult.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.MaskDrawView;
import com.google.android.gms.ads.FullScreenAd;
import com.karumi.dexter.DexterActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjFirstActivityTest {
    /**
     * Photo colour. Erase checks tell restored pixels (this colour) from erased ones (alpha 0).
     */
    private static final int PHOTO = Color.rgb(46, 125, 50);
    private static final int SUIT = Color.rgb(0x1e, 0x3a, 0x8a);      // suit_large2, the default
    private static final int LOCKED_SUIT = Color.rgb(0x00, 0x69, 0x5c); // suit_large4, entry 3
    /**
     * Granted before Next, so that no permission screen opens.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private WwjFirstActivity activity;

    @Before
    public void setUp() throws Exception {
        // The trampoline scheduler runs work subscribed on Schedulers.io() on the calling thread.
        // Its results are therefore in place once the looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The home screen's intent: the cropped photo as "filePath".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WwjFirstActivity.class);
        // The photo is written as a PNG in the app cache directory, and only its path travels in
        // the intent.
        intent.putExtra("filePath", picture("photo.png", 200, 200, PHOTO).getPath());
        activity = Robolectric.buildActivity(WwjFirstActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Resetting the plugins keeps the trampoline handler from reaching later test classes.
        RxJavaPlugins.reset();
    }

    @Test
    public void opensWithThePhotoUnderTheDefaultSuit() {
        // (100,100) is the centre of the 200x200 photo.
        assertEquals(PHOTO, maskView().mainBitmap.getPixel(100, 100));
        ImageView suit = activity.findViewById(R.id.iv_suit);
        assertEquals(View.VISIBLE, suit.getVisibility());
        assertEquals(SUIT, pixel(suit, 100, 150));
    }

    @Test
    public void suitTapShowsItAndALockedOneUnlocksThroughTheRewardedAd() {
        tapItem(R.id.rv_bottom, 4); // the background list first: both lists share one recycler
        tapItem(R.id.rv_bottom, 3);
        ImageView suit = activity.findViewById(R.id.iv_suit);
        // Suit entry 0 hides the suit. The background stays empty because none has been chosen
        // yet.
        tapItem(R.id.rv_suit_back, 0);
        assertEquals(View.GONE, suit.getVisibility());
        assertNull(((ImageView) activity.findViewById(R.id.iv_background)).getDrawable());

        tapItem(R.id.rv_suit_back, 3);
        // Counting dialogs that are still showing guards against one tap opening the lock dialog
        // twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // Pressing the watch button in the lock dialog must unlock and show the locked suit.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_watch).performClick();
        idle();
        assertEquals(View.VISIBLE, suit.getVisibility());
        assertEquals(LOCKED_SUIT, pixel(suit, 100, 150));
    }

    @Test
    public void eraseThenUndoAndRedo() {
        // Bottom row 2 switches the mask view into erase mode.
        tapItem(R.id.rv_bottom, 2);
        MaskDrawView mask = maskView();
        float[] point = {100, 80};
        stroke(mask, point[0], point[1]);
        // point starts in view coordinates. inverseMatrix maps it in place into the bitmap's own
        // coordinates, so the pixel reads below look at the spot the stroke erased.
        mask.inverseMatrix.mapPoints(point);
        assertEquals(0, Color.alpha(mask.mainBitmap.getPixel((int) point[0], (int) point[1])));

        // Header row 1 undoes the stroke and row 2 redoes it; the same pixel flips back and forth.
        tapItem(R.id.rv_header, 1);
        assertEquals(PHOTO, mask.mainBitmap.getPixel((int) point[0], (int) point[1]));
        tapItem(R.id.rv_header, 2);
        assertEquals(0, Color.alpha(mask.mainBitmap.getPixel((int) point[0], (int) point[1])));
    }

    @Test
    public void twoQuickUndoTapsUndoTwoStrokes() {
        tapItem(R.id.rv_bottom, 2);
        MaskDrawView mask = maskView();
        float[] point = {100, 60};
        stroke(mask, point[0], point[1]);
        // The checked point belongs to the first stroke, which comes back only after both strokes
        // are undone. A second quick tap swallowed as a double tap would leave it erased.
        stroke(mask, point[0], 140);
        mask.inverseMatrix.mapPoints(point);

        RecyclerView header = activity.findViewById(R.id.rv_header);
        View undo = header.findViewHolderForAdapterPosition(1).itemView;
        float x = undo.getLeft() + undo.getWidth() / 2f, y = undo.getTop() + undo.getHeight() / 2f;
        for (int i = 0; i < 2; i++) { // two taps, 150 ms apart
            long tap = SystemClock.uptimeMillis();
            header.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, x, y, 0));
            header.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, x, y, 0));
            // idleFor advances the clock 150 ms between the taps, so the second tap arrives 150 ms
            // after the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertEquals(PHOTO, mask.mainBitmap.getPixel((int) point[0], (int) point[1]));
    }

    @Test
    public void backgroundLabelStaysOnOneLine() {
        RecyclerView menu = activity.findViewById(R.id.rv_bottom);
        // Row 4 is the background entry; the test expects its label to fit on a single line.
        TextView label = menu.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tv_item);
        assertEquals(1, label.getLineCount());
    }

    @Test
    public void opacitySliderFadesThePhoto() {
        // Header row 0 shows the opacity and contrast panel. The test expects a progress of 40 to
        // give the mask view an alpha of 0.4.
        tapItem(R.id.rv_header, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_opacity_contrast).getVisibility());
        ((android.widget.SeekBar) activity.findViewById(R.id.sb_opacity)).setProgress(40);
        assertEquals(0.4f, maskView().getAlpha(), 0.001f);
    }

    @Test
    public void resetAfterConfirmRestoresThePhoto() {
        tapItem(R.id.rv_bottom, 2);
        MaskDrawView mask = maskView();
        float[] point = {100, 80};
        stroke(mask, point[0], point[1]);
        mask.inverseMatrix.mapPoints(point);

        // Header row 3 asks for confirmation first; only the positive button restores the photo.
        tapItem(R.id.rv_header, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PHOTO, mask.mainBitmap.getPixel((int) point[0], (int) point[1]));
    }

    @Test
    public void moveDragsTheSuitAndASecondTapReturnsToThePhoto() {
        // Move is selected from the start: the suit follows the finger.
        ImageView suit = activity.findViewById(R.id.iv_suit);
        drag(suit, 30, 20);
        assertEquals(30f, suit.getTranslationX(), 0.5f);
        assertEquals(20f, suit.getTranslationY(), 0.5f);

        // A tap on bottom row 0 takes the suit out of move mode. The drag leaves its offset at 30,
        // and the mask view accepts touches.
        tapItem(R.id.rv_bottom, 0);
        drag(suit, 30, 20);
        assertEquals(30f, suit.getTranslationX(), 0.5f);
        assertTrue(maskView().touchEnabled);

        // A second tap returns to move mode, so the same 30-pixel drag adds up to 60.
        tapItem(R.id.rv_bottom, 0);
        drag(suit, 30, 20);
        assertEquals(60f, suit.getTranslationX(), 0.5f);
    }

    @Test
    public void backgroundFromTheListAndFromAPictureBothShow() throws Exception {
        ImageView background = activity.findViewById(R.id.iv_background);
        tapItem(R.id.rv_bottom, 4);
        // Suit-background entry 2 is a built-in background, checked by one of its pixels.
        tapItem(R.id.rv_suit_back, 2);
        assertEquals(Color.rgb(0x26, 0xc6, 0xda), pixel(background, 60, 80));

        // Entry 0: the user's own picture, from the gallery, through the cropper.
        tapItem(R.id.rv_suit_back, 0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick calls the list's click listener for item 0, the gallery, without any
        // view.
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        int own = Color.rgb(0x8e, 0x24, 0xaa);
        // The gallery result points at a 100x50 picture in one known colour.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("own.png", 100, 50, own))));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The cropper is built from the intent it was started with. button1 confirms the crop, and
        // its result code and intent are handed back to the screen.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The ints are compared as doubles with a tolerance of 0x030303 on the packed value. Small
        // shifts from re-encoding pass, while a different colour fails.
        assertEquals(own, shown.getPixel(40, 20), 0x030303);
    }

    @Test
    public void cancelledCameraCropsNothing() {
        tapItem(R.id.rv_bottom, 4);
        tapItem(R.id.rv_suit_back, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A cancelled camera returns null data. The screen must start no cropper and leave the
        // background empty.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(((ImageView) activity.findViewById(R.id.iv_background)).getDrawable());
    }

    @Test
    public void nextSavesThePictureAndOpensTheFinalEditorWithIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        tapItem(R.id.rv_header, 4); // granted already: no permission screen

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WwjFinalActivity.class.getName(), next.getComponent().getClassName());
        // The picture is saved to a file whose path travels as "editedFile", the same extra
        // WwjFinalActivityTest.openEditor sends.
        Bitmap saved = BitmapFactory.decodeFile(next.getStringExtra("editedFile"));
        assertNotNull(saved);
        // The corner must show the photo, within 3 per channel, and the centre must show the suit
        // exactly. The suit is thus composited over the photo.
        assertSimilar(PHOTO, saved.getPixel(5, 5));
        assertEquals(SUIT, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    @Test
    public void nextOpensTheFinalEditorWhenItsAdFailsToShow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // failToShow is static; the finally block restores it so other tests see ads shown
        // normally.
        FullScreenAd.failToShow = true;
        try {
            tapItem(R.id.rv_header, 4);
            idle();
            assertEquals(WwjFinalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            FullScreenAd.failToShow = false;
        }
    }

    @Test
    public void nextWithoutThePermissionsAsksForThem() {
        // Without granted permissions, Next starts the permission screen, and the user denies
        // there.
        tapItem(R.id.rv_header, 4);
        denyOnPermissionScreen();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.need_storage_permission), title.getText().toString());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Either no activity was started, or the started one is not the final editor.
        assertTrue(started == null || started.getComponent() == null
                || !started.getComponent().getClassName().equals(WwjFinalActivity.class.getName()));
    }

    @Test
    public void autoHandsThePhotoToTheEraserAndLoadsWhatItSaves() throws Exception {
        // Bottom row 1 writes the photo to a file, sends its path as "eraseImage" and starts the
        // eraser for a result.
        tapItem(R.id.rv_bottom, 1);
        Intent toEraser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WwjEraserActivity.class.getName(), toEraser.getComponent().getClassName());
        assertEquals(PHOTO, BitmapFactory.decodeFile(toEraser.getStringExtra("eraseImage")).getPixel(100, 100));

        WwjEraserActivity eraser = Robolectric.buildActivity(WwjEraserActivity.class, toEraser).setup().get();
        ViewGroup eraserLayout = eraser.findViewById(R.id.main_rel);
        // The eraser adds its drawing view to main_rel after loading, so this polls up to 100
        // times, 10 ms apart, for a second child.
        for (int i = 0; i < 100 && eraserLayout.getChildCount() < 2; i++) {
            idle();
            Thread.sleep(10);
        }
        // Auto mode, then one tap at (50,150) on the drawing view, before saving.
        eraser.findViewById(R.id.ll_auto).performClick();
        View wand = eraserLayout.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        wand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 150, 0));
        wand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 150, 0));
        idle();
        eraser.findViewById(R.id.save_image_btn).performClick();
        idle();

        // The eraser's own result code and intent are forwarded, as the framework would. The
        // reloaded mask bitmap must be transparent at (50,50).
        shadowOf(activity).receiveResult(toEraser, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        idle();
        Bitmap reloaded = maskView().mainBitmap;
        assertNotNull(reloaded);
        assertEquals(0, Color.alpha(reloaded.getPixel(50, 50)));
    }

    @Test
    public void backFromTheEraserKeepsTheBrushStrokes() {
        tapItem(R.id.rv_bottom, 2);
        MaskDrawView mask = maskView();
        float[] point = {100, 80};
        stroke(mask, point[0], point[1]);
        mask.inverseMatrix.mapPoints(point);

        tapItem(R.id.rv_bottom, 1);
        Intent toEraser = shadowOf(activity).getNextStartedActivityForResult().intent;
        WwjEraserActivity eraser = Robolectric.buildActivity(WwjEraserActivity.class, toEraser).setup().get();
        // Going back from the eraser must show no toast, keep the same MaskDrawView instance and
        // keep the erased pixel.
        eraser.onBackPressed();
        shadowOf(activity).receiveResult(toEraser, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertSame(mask, maskView());
        assertEquals(0, Color.alpha(mask.mainBitmap.getPixel((int) point[0], (int) point[1])));
    }

    @Test
    public void eachTapRunsOnceAfterTheListIsReopenedAndAfterAuto() {
        tapItem(R.id.rv_bottom, 4);
        // Two taps on row 4 reopen the list. The next tap must still open exactly one chooser
        // dialog.
        tapItem(R.id.rv_bottom, 4);
        tapItem(R.id.rv_suit_back, 0);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        ShadowDialog.getLatestDialog().dismiss();

        // The cancelled eraser result below follows Auto. Each later tap must act once on the
        // rebuilt menus.
        tapItem(R.id.rv_bottom, 1); // Auto rebuilds both menus
        Intent toEraser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(toEraser, Activity.RESULT_CANCELED, null);
        tapItem(R.id.rv_header, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_opacity_contrast).getVisibility());
        tapItem(R.id.rv_bottom, 4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_suit_back).getVisibility());
    }

    /** Dexter's permission screen opens, asks, and the user denies. */
    private void denyOnPermissionScreen() {
        // The screen starts DexterActivity as a plain activity. Its last permission request is
        // answered with a denial for every permission asked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DexterActivity screen = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
    }

    private MaskDrawView maskView() {
        // The MaskDrawView is child 0 of rl_main.
        return (MaskDrawView) ((ViewGroup) activity.findViewById(R.id.rl_main)).getChildAt(0);
    }

    private void tapItem(int recyclerId, int position) {
        // Idling first lets pending layout and adapter updates land, so the holder exists.
        // findViewHolderForAdapterPosition returns null for an unlaid row.
        idle();
        RecyclerView recycler = activity.findViewById(recyclerId);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Coordinates are the row's centre in RecyclerView space. DOWN and UP come 50 ms apart in
        // one gesture, which reads as a tap.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // The drag starts at (100,100) in the view's own coordinates and moves by dx and dy in one
        // MOVE. Callers read the resulting translation directly, with no idle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** A finger stroke across the photo, with the frames drawn while it moves. */
    private static void stroke(MaskDrawView mask, float x, float y) {
        // An off-screen canvas of the view's size. Calling draw after every event lets work the
        // view does while drawing run as it would on screen.
        Canvas screen = new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888));
        // cursorOffset is added to the finger's y so that the stroke acts at the requested y,
        // where callers later read the pixel.
        float fingerY = y + mask.cursorOffset;
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The x values run from x-40 through x to x+40, so the stroke passes over x at the given
        // height.
        float[] xs = {x - 40, x, x + 40, x + 40};
        for (int i = 0; i < actions.length; i++) {
            mask.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, actions[i], xs[i], fingerY, 0));
            mask.draw(screen);
        }
    }

    private static int pixel(ImageView view, int x, int y) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static void assertSimilar(int expected, int actual) {
        // Red, green and blue may each differ by up to 3, and alpha is ignored. The actual colour
        // in hex is the failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    /**
     * Files go to the app cache directory as lossless PNG, so decoded pixels keep the exact
     * colour.
     */
    private static File picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void idle() {
        // Five 50 ms steps advance the looper clock 250 ms in all. Delayed posts, such as tap
        // timeouts, run here, which a plain idle would not do.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
