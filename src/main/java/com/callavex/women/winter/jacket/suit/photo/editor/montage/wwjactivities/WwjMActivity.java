/*
 * Runs the app's start screen: it checks for a flexible Play in-app update, loads one interstitial
 * ad, reads remote config for ad recycling and the third card, and routes card taps. The gallery
 * and folder cards disable both cards and ask for storage and camera permissions through Dexter.
 * Once granted, gallery leads to picking or shooting an image, cropping it, and passing the
 * cropped file's path to WwjFirstActivity, while folder opens WwjFolderActivity behind the
 * interstitial. Back shows the interstitial, then an exit dialog. At most one interstitial is held
 * in mInterstitialAd, and it is cleared and reloaded after each show.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class WwjMActivity extends AppCompatActivity {
    private AppUpdateManager appUpdateManager;
    /**
     * Request code given to the update flow; onActivityResult handles only the cropper's code, so
     * a result with 147 goes straight to super.
     */
    private final int UPDATE_REQUEST_CODE = 147;
    /**
     * Kept so onDestroy can unregister it if the download never completes; it stays null until a
     * flexible update is started.
     */
    private InstallStateUpdatedListener updateListener;
    private CardView cardViewGallery;
    private CardView cardViewFolder;
    private ImageView imageViewThree;
    private TextView textViewThree;
    private AppUtils utils;
    private View rootView;
    private InterstitialAd mInterstitialAd;

    /**
     * The file the camera writes into; it is set in showImageSourceDialog just before the camera
     * launches and read back in takePictureLauncher's callback.
     */
    private Uri photoUri;

    /**
     * Replaced in onCreate from remote config; it decides whether the third card opens the policy
     * dialog or the game screen.
     */
    private boolean privacyEnabled = true;
    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started. A cancelled pick returns null and is ignored; otherwise the chosen
     * image goes to the cropper, whose result arrives in onActivityResult.
     */
    private final ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                CropImage.activity(uri).start(WwjMActivity.this);
            });
    /**
     * The camera reports only success, so on success the cropper is started on photoUri, which the
     * camera wrote to; a failed or cancelled shot does nothing.
     */
    private final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), isSuccess -> {
                if (isSuccess) {
                    if (photoUri != null) {
                        CropImage.activity(photoUri).start(WwjMActivity.this);
                    }
                }
            });

    /**
     * FLEXIBLE is the only update type this screen ever starts.
     */
    private void launchUpdateFlow(AppUpdateInfo appUpdateInfo) {
        startFlexibleUpdate(appUpdateInfo);
    }

    private void startFlexibleUpdate(AppUpdateInfo appUpdateInfo) {
        // The listener is registered before the flow starts so no status change is missed. On
        // DOWNLOADED it installs the update and then unregisters itself through getUpdateListener,
        // which returns this same object.
        updateListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                completeUpdate();
                appUpdateManager.unregisterListener(getUpdateListener());
            }
        };
        appUpdateManager.registerListener(updateListener);
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    UPDATE_REQUEST_CODE
            );
        } catch (IntentSender.SendIntentException e) {
            // A failure to start the flow is only logged, and the listener stays registered until
            // onDestroy.
            e.printStackTrace();
        }
    }

    public final InstallStateUpdatedListener getUpdateListener() {
        return updateListener;
    }

    private void showExitDialog() {
        // A new dialog is built on each call, so each back press that reaches here shows a fresh
        // one.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_exit);

        AdView adView = dialog.findViewById(R.id.adViewExit);

        // A banner load that throws, even with OutOfMemoryError, is skipped, so the dialog still
        // shows with its buttons.
        try {
            adView.loadAd(AppUtils.getAdRequest());
        } catch (Exception | OutOfMemoryError ignored) {
        }

        adView.setAdListener(new ExitAdListener());
        // Yes closes the dialog and then finishes this activity; this is the only way a back press
        // leads to finishing it.
        dialog.findViewById(R.id.btn_yes).setOnClickListener(view -> {
            dialog.dismiss();
            finish();
        });
        dialog.findViewById(R.id.btn_no).setOnClickListener(new DismissDialogClickListener(dialog));
        dialog.show();
    }

    /**
     * requestCode picks the follow-up step. 1 is the gallery card's image flow, and any other
     * value (the folder card passes 2) opens the folder screen. The code is also handed to the
     * denied dialog, so a retry repeats the same action.
     */
    private void requestStoragePermissions(final int requestCode) {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Handle permission granted
                            if (requestCode == 1) {
                                // Below Android 11 the cropper is started without an image and
                                // picks one itself; from Android 11 on, the app shows its own
                                // gallery-or-camera choice backed by the result launchers.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    CropImage.activity().start(WwjMActivity.this);
                                } else {
                                    showImageSourceDialog();
                                }
                            } else {
                                // With an ad ready, the folder screen opens only after the ad is
                                // dismissed or fails to show. The ad is then cleared and a new one
                                // requested.
                                if (mInterstitialAd != null) {
                                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            super.onAdDismissedFullScreenContent();
                                            mInterstitialAd = null;
                                            loadInterstitialAd();
                                            startActivity(
                                                    new Intent(
                                                            WwjMActivity.this,
                                                            WwjFolderActivity.class
                                                    )
                                            );
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            onAdDismissedFullScreenContent();
                                        }
                                    });
                                    mInterstitialAd.show(WwjMActivity.this);
                                } else {
                                    startActivity(new Intent(WwjMActivity.this, WwjFolderActivity.class));
                                }
                            }
                            // Both cards come back on as soon as the next step is launched, even
                            // while an ad is still on screen.
                            cardViewGallery.setEnabled(true);
                            cardViewFolder.setEnabled(true);
                        } else {
                            // When a permission is permanently denied, both this retry dialog and
                            // the settings dialog below are requested.
                            showPermissionDeniedDialog(false, requestCode);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // Handle permanent denial
                            showPermissionDeniedDialog(true, requestCode);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> permissions,
                            PermissionToken token
                    ) {
                        // The request goes on without any rationale shown by the app.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Installs a downloaded flexible update; Play restarts the app to apply it.
     */
    private void completeUpdate() {
        appUpdateManager.completeUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the crop request's results are read, and every code still reaches super. A
        // missing result or a failed path lookup leaves filePath null and shows the invalid-image
        // message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            String filePath = null;
            if (result != null) {
                try {
                    filePath = AppUtils.getFilePath(this, result.getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (filePath == null) {
                if (rootView != null) {
                    utils.showSnackbar(rootView, getString(R.string.image_invalid));
                } else {
                    utils.showToast(getString(R.string.image_invalid));
                }
            } else {
                // The cropped image's path travels as the "filePath" extra; WwjFirstActivity is
                // stacked on top of this screen, which stays in the back stack.
                Intent intent = new Intent(this, WwjFirstActivity.class);
                intent.putExtra("filePath", filePath);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // This uses the same ad-then-action pattern, so the exit dialog appears after the ad is
        // dismissed or fails to show. super is never called, so back never finishes the activity
        // directly; only the dialog's Yes does.
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    mInterstitialAd = null;
                    loadInterstitialAd();
                    showExitDialog();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    onAdDismissedFullScreenContent();
                }
            });
            mInterstitialAd.show(WwjMActivity.this);
        } else {
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wwj_m);

        // The content root is kept as the snackbar anchor for onActivityResult; if it is null, a
        // toast is shown instead.
        rootView = findViewById(android.R.id.content);

        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Requests the current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // An update downloaded in an earlier session is installed right away. Otherwise a
            // flexible flow starts only when an update exists and the flexible type is allowed.
            // Failures of the info task have no listener and are ignored.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                completeUpdate();
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                launchUpdateFlow(appUpdateInfo);
            }
        });

        imageViewThree = findViewById(R.id.imageViewThree);
        textViewThree = findViewById(R.id.textViewThree);
        RelativeLayout relativeMain = findViewById(R.id.relativeMain);

        utils = new AppUtils(this);
        utils.logScreen("Start Activity");

        // Started early so an ad may be ready by the first folder tap or back press.
        loadInterstitialAd();

        //***************************************************************************** FOR AD RECYCLE
        if (AppUtils.isNumeric(AppUtils.getConfigValue("recycle_ad"))) {
            AppConstants.recycleAd = Integer.parseInt(AppUtils.getConfigValue("recycle_ad"));
        }
        utils.setupAds(this, relativeMain, "start");
        utils.init();
        //***************************************************************************** PRIVACY IMPLEMENTATION
        privacyEnabled =
                "1".equalsIgnoreCase(AppUtils.getConfigValue("is_privacy_enabled"));

        if (privacyEnabled) {
            imageViewThree.setImageResource(R.drawable.ic_policy);
            textViewThree.setText(getString(R.string.policy));
        } else {
            imageViewThree.setImageResource(R.drawable.ic_game);
            textViewThree.setText(getString(R.string.game));
        }
        //***************************************************************************** PRIVACY IMPLEMENTATION
        if (utils == null) utils = new AppUtils(this);

        cardViewGallery = findViewById(R.id.cardViewGallery);
        cardViewFolder = findViewById(R.id.cardViewFolder);
        CardView cardViewPost = findViewById(R.id.cardViewPost);
        CardView cardViewPrivacy = findViewById(R.id.cardViewPrivacy);

        cardViewPost.setOnClickListener(view ->
                startActivity(new Intent(this, WwjPostActivity.class)));
        // Both cards are disabled before the permission check so repeated taps cannot start it
        // twice. They are re-enabled on grant or when the denied dialog closes.
        cardViewGallery.setOnClickListener(view -> {
            cardViewGallery.setEnabled(false); // Disable the card view
            cardViewFolder.setEnabled(false);
            requestStoragePermissions(1);
        });

        cardViewPrivacy.setOnClickListener(view -> {
            if (privacyEnabled) {
                showPrivacyPolicy();
            } else {
                startActivity(new Intent(this, WwjGameActivity.class));
            }
        });

        findViewById(R.id.cardViewFolder).setOnClickListener(view -> {
            cardViewGallery.setEnabled(false); // Disable the card view
            cardViewFolder.setEnabled(false);
            requestStoragePermissions(2);
        });
        //***************************************************************************** DEEP LINK IMPLEMENTATION
        String clickAction = getIntent().getStringExtra("click_action");

        if (!AppUtils.isNullOrEmpty(clickAction)) {
            if ("post".equalsIgnoreCase(clickAction)) {
                startActivity(new Intent(this, WwjPostActivity.class));
            }
        }
    }

    /**
     * Skipped while the activity is stopped, as tracked by isActivityVisible in onStart and
     * onStop. With shouldOpenSettings, Grant opens this app's system settings page; without it,
     * Grant repeats the permission request with the same requestCode.
     */
    private void showPermissionDeniedDialog(final boolean shouldOpenSettings, final int requestCode) {
        if (isActivityVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.need_storage_permission));
            builder.setMessage(getString(R.string.suit_need_storage_permission));
            builder.setPositiveButton(
                    getString(R.string.grant),
                    (dialog, which) -> {
                        dialog.dismiss();
                        if (shouldOpenSettings) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            utils.showToast(getString(R.string.go_to_setting_grant_location_permission));
                            dialog.dismiss();
                        } else {
                            requestStoragePermissions(requestCode);
                        }
                    }
            );
            // However the dialog closes (Grant, Cancel or back), both cards are re-enabled,
            // undoing the disable done by the tap handlers.
            builder.setOnDismissListener(dialog -> {
                cardViewGallery.setEnabled(true);
                cardViewFolder.setEnabled(true);
            });
            builder.setNegativeButton(
                    getString(R.string.cancel),
                    CancelDialogClickListener.INSTANCE
            );
            builder.show();
        }
    }

    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_message_get_picture));

        String[] options = new String[]{
                getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture)
        };

        // which is the option index: 0 is the gallery and 1 is the camera.
        builder.setItems(options, (dialog, which) -> {
            try {
                switch (which) {
                    case 0:
                        // Open gallery
                        pickImageLauncher.launch("image/*");
                        break;
                    case 1:
                        // Open camera
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        File imageFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
                        photoUri = FileProvider.getUriForFile(this,
                                "com.callavex.women.winter.jacket.suit.photo.editor.montage.provider", imageFile);
                        takePictureLauncher.launch(photoUri);
                        break;
                }
                dialog.dismiss();
            } catch (Throwable throwable) {
                // createTempFile throws a checked IOException that the lambda cannot declare, so
                // the error is rethrown unchanged as unchecked, and the dialog is not dismissed.
                throw sneakyThrow(throwable);
            }
        });
        builder.show();
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private void loadInterstitialAd() {
        // A load starts only when no ad is held, so at most one is kept; callers clear the field
        // after a show before calling here. No failure callback is set, so after a failed load the
        // field stays null and the next action runs without an ad.
        if (mInterstitialAd == null) {
            InterstitialAd.load(
                    this, getString(R.string.interstitial_id), AppUtils.getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                        }
                    });
        }
    }

    private void showPrivacyPolicy() {
        // The text is stored in the static tAndC because the nested fragment holds no reference to
        // this activity and reads it there in onCreateView. A null or empty text shows nothing.
        tAndC = utils.getTermsAndConditions();
        if (tAndC != null && tAndC.length() > 0) {
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                PrivacyPolicyFragment dFragment = new PrivacyPolicyFragment();
                // Show DialogFragment
                dFragment.show(ft, "txn_tag");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // A failure in super, in unregistering or in releasing utils is only logged, and the
            // steps after it are skipped.
            super.onDestroy();
            if (updateListener != null) appUpdateManager.unregisterListener(updateListener);
            utils.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every instance and by the fragment; only showPrivacyPolicy sets it.
     */
    private static String tAndC;

    private static boolean isActivityVisible = false;  // Keep track of activity visibility

    /**
     * A fragment must be a static class with a no-argument constructor to be recreated, so it
     * reads its text from tAndC rather than from the activity.
     */
    public static final class PrivacyPolicyFragment extends DialogFragment {

        public TextView wwjTVPrivacy;
        public TextView wwjTVDisagree;
        public TextView wwjTVAgree;
        public ImageView wwjIVClose;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.BottomDialogStyle);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState
        ) {
            View rootView = inflater.inflate(R.layout.wwjfragment_privacy_policy, container, false);

            wwjTVPrivacy = rootView.findViewById(R.id.tv_privacy);
            wwjTVDisagree = rootView.findViewById(R.id.tv_disagree);
            wwjTVAgree = rootView.findViewById(R.id.tv_agree);
            wwjIVClose = rootView.findViewById(R.id.iv_close);
            // Close, Disagree and Agree all just dismiss the dialog; no choice is recorded here.
            wwjIVClose.setOnClickListener(view -> dismiss());
            wwjTVDisagree.setOnClickListener(view -> dismiss());
            wwjTVAgree.setOnClickListener(view -> dismiss());
            if (tAndC != null && tAndC.length() > 0) {
                Spanned tACSpan;
                // From Android 7 on, the overload with a flag is used; older releases have only
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tACSpan = Html.fromHtml(tAndC, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    tACSpan = Html.fromHtml(tAndC);
                }
                wwjTVPrivacy.setText(tACSpan);
            }
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Sized in onStart, once the dialog's window exists, so that it fills the screen
                // under BottomDialogStyle.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isActivityVisible = true;  // App is visible, activity started
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityVisible = false;  // App is no longer visible, activity stopped
    }

}
