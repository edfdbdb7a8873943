/*
 * Drives the home screen through its flows: the gallery card goes through Dexter's permission
 * check, a source dialog, the picker and the cropper to reach the suit editor, a denied permission
 * shows a dialog, the third card follows remote config, back shows an ad and then the exit dialog,
 * and a "post" click action opens the posts screen. Activity results are handed back by hand with
 * receiveResult, and helpers run the main looper before reading the next started activity, since
 * the home screen posts much of its work.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.google.android.gms.ads.FullScreenAd;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjMActivityTest {
    /**
     * The order matters: the denied test answers with one result code per entry, matched by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private WwjMActivity start(Intent intent) {
        WwjMActivity home = Robolectric.buildActivity(WwjMActivity.class, intent).setup().get();
        // Idling after setup lets posted start-up work finish before the test looks at views.
        idle();
        return home;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(Activity activity) {
        // Starts can be posted to the main looper, so it is idled before the queued intent is
        // taken; each call consumes one intent.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Dexter asks through its own screen; it answers with what the system has granted. */
    private static DexterActivity runDexter(Activity home) {
        Intent intent = nextStarted(home);
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        // Dexter's screen is built from the very intent home sent, so it makes the real permission
        // request the test then answers.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        idle();
        return dexter;
    }

    @Test
    public void galleryPictureIsCroppedAndOpensTheSuitEditor() throws Exception {
        // Granting before start lets Dexter answer at once without its own screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WwjMActivity home = start(new Intent());
        // With the permissions already granted Dexter answers at once; from Android 11 on the
        // screen then asks: gallery or camera.
        home.findViewById(R.id.cardViewGallery).performClick();
        idle();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the source list is taken as the gallery, which must lead to an
        // ACTION_GET_CONTENT pick.
        source.getListView().performItemClick(null, 0, 0);
        Intent pick = nextStarted(home);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 60 by 40 PNG in the cache dir stands in as the picked picture, returned as a file Uri.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(madePicture())));

        Intent crop = nextStarted(home);
        Activity cropper = Robolectric.buildActivity(
                Class.forName(crop.getComponent().getClassName()).asSubclass(Activity.class), crop).setup().get();
        cropper.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(cropper.isFinishing());
        // The cropper's result code and data are passed back to home by hand, since nothing routes
        // them between the two built activities.
        shadowOf(home).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent editor = nextStarted(home);
        assertEquals(WwjFirstActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(new File(editor.getStringExtra("filePath")).length() > 0);
        // The gallery card is enabled again after the whole flow ends.
        assertTrue(home.findViewById(R.id.cardViewGallery).isEnabled());
    }

    @Test
    public void deniedPermissionShowsTheDialogAndReenablesTheCards() {
        WwjMActivity home = start(new Intent());
        home.findViewById(R.id.cardViewFolder).performClick();
        DexterActivity dexter = runDexter(home);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};
        dexter.onRequestPermissionsResult(
                shadowOf(dexter).getLastRequestedPermission().requestCode, PERMISSIONS, denied);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cards stay disabled while the denial dialog shows, and only its dismissal enables
        // them again.
        assertFalse(home.findViewById(R.id.cardViewFolder).isEnabled());
        assertEquals(home.getString(R.string.suit_need_storage_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        idle();
        assertTrue(home.findViewById(R.id.cardViewGallery).isEnabled());
        assertTrue(home.findViewById(R.id.cardViewFolder).isEnabled());
    }

    @Test
    public void thirdCardShowsThePolicyOrOpensTheGameAsTheConfigSays() {
        WwjMActivity home = start(new Intent());
        assertEquals(home.getString(R.string.policy), ((TextView) home.findViewById(R.id.textViewThree)).getText());
        home.findViewById(R.id.cardViewPrivacy).performClick();
        idle();
        // The policy is shown as a DialogFragment under the tag "txn_tag"; agreeing removes it.
        DialogFragment policy = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("txn_tag");
        TextView text = policy.requireView().findViewById(R.id.tv_privacy);
        assertTrue(text.getText().toString().startsWith("Privacy Policy"));
        policy.requireView().findViewById(R.id.tv_agree).performClick();
        idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("txn_tag"));

        // With privacy turned off by config, the third card is labelled as the game and opens the
        // game screen.
        PostsTestSupport.setConfig(Collections.singletonMap("is_privacy_enabled", "0"));
        try {
            WwjMActivity gameHome = start(new Intent());
            assertEquals(gameHome.getString(R.string.game),
                    ((TextView) gameHome.findViewById(R.id.textViewThree)).getText());
            gameHome.findViewById(R.id.cardViewPrivacy).performClick();
            assertEquals(WwjGameActivity.class.getName(), nextStarted(gameHome).getComponent().getClassName());
        } finally {
            // The config lives on a static in MyApplication, so defaults are restored even when an
            // assert fails, or later tests would see the game card.
            MyApplication.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        }
    }

    @Test
    public void backShowsTheAdThenTheExitDialogWhoseYesFinishes() {
        WwjMActivity home = start(new Intent());
        home.onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // No closes the dialog and leaves the activity running; a second back shows it again and
        // Yes finishes.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void anAdThatFailsToShowStillOpensTheExitDialogAndTheFolderScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WwjMActivity home = start(new Intent());
        // failToShow is a static flag, so it is cleared in finally for the tests that follow.
        FullScreenAd.failToShow = true;
        try {
            home.onBackPressed();
            idle();
            Dialog exit = ShadowDialog.getLatestDialog();
            // Even when the ad cannot show, back still reaches the exit dialog.
            assertTrue(exit != null && exit.isShowing());
            exit.dismiss();

            // Permissions were granted before start, so the folder card opens the folder screen
            // directly.
            home.findViewById(R.id.cardViewFolder).performClick();
            assertEquals(WwjFolderActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        } finally {
            FullScreenAd.failToShow = false;
        }
    }

    @Test
    public void postClickActionOpensThePostsScreen() {
        // The "click_action" extra set to "post" sends home straight on to the posts screen.
        WwjMActivity home = start(new Intent().putExtra("click_action", "post"));
        assertEquals(WwjPostActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    private static File madePicture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "made.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
