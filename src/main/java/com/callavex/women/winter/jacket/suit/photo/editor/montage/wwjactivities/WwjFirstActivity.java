/*
 * Lets the user compose a photo with a suit drawable and a background: the photo named by the
 * "filePath" intent extra is shown in a MaskDrawView inside mainLayout, with suitImage and
 * backgroundImage layered in the same screen. The header and bottom RecyclerView menus both send
 * clicks to handleMenuClick, which hides every control panel and then turns on the panels, touch
 * mode and mask-view flags for the chosen command. Auto erase writes the mask view's bitmap to a
 * file on an RxJava IO thread, may show an interstitial ad, opens WwjEraserActivity and reloads
 * the edited image from TEMP_IMAGE_PATH. Next checks permissions through Dexter, draws
 * captureLayout into a bitmap, writes it as a PNG off the main thread and opens WwjFinalActivity
 * with its path. Locked suits are unlocked through a rewarded ad whose listener records the index
 * in shared preferences.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.ButtonAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.HeaderButtonAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.ImageListAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RecyclerTouchListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.MoveTouchListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.MaskDrawView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ButtonModel;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main activity that allows user to edit the image.
 */
public class WwjFirstActivity extends AppCompatActivity {

    // UI Widget declarations
    private View rootView;

    /**
     * headerRecycler and bottomRecycler each get a five-column grid in their setup methods.
     * suitBackRecycler is a horizontal list that gets a new adapter and click listener every time
     * the suit or background list is opened.
     */
    private RecyclerView headerRecycler, bottomRecycler, suitBackRecycler;

    /**
     * mainLayout only ever holds the current MaskDrawView, because it is emptied before a
     * replacement is added. captureLayout is what captureLayoutBitmap draws, so its measured width
     * and height set the size of the saved picture.
     */
    private RelativeLayout mainLayout, captureLayout;
    /**
     * A new MaskDrawView is built for each new base image (the start photo, the eraser result, a
     * reset), so code must read this field at the time of use rather than keep an older reference.
     */
    private MaskDrawView maskView;
    private ImageView suitImage, backgroundImage;

    /**
     * The distance bar sets the cursor offset to progress times two, the erase bar sets the brush
     * width, the opacity bar sets the mask view's alpha and the contrast bar passes its progress
     * to set_contrast.
     */
    private AppCompatSeekBar distanceSeekBar, eraseSeekBar, opacitySeekBar, contrastSeekBar;
    private LinearLayout opacityContrastLayout, eraseLayout;

    /**
     * Created in onCreate after the interstitial load has started and before any loading, toast or
     * snackbar call, all of which go through it.
     */
    private AppUtils appUtils;
    /**
     * Preferences file named REWARD_PREFS_KEY. Under that same key it holds "true,<session id>"
     * once a reward is earned with no suit waiting to be unlocked.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Null means no interstitial is ready. The callbacks clear it after showing so that
     * loadInterstitialAd, which only loads while it is null, fetches a new one.
     */
    private InterstitialAd interstitialAd;
    /**
     * Filled by loadRewardedAd when an ad loads, and set back to null when that ad is dismissed.
     */
    private RewardedAd rewardedAd;

    /**
     * Rebuilt on every setup call. The order of the entries fixes the indexes that handleMenuClick
     * switches on: header 0 opacity, 1 undo, 2 redo, 3 reset, 4 next; bottom 0 move, 1 auto, 2
     * erase, 3 suit, 4 background.
     */
    private final List<ButtonModel> headerButtons = new ArrayList<>();
    private final List<ButtonModel> bottomButtons = new ArrayList<>();

    // Adapters for the menus and the suit/background lists
    private HeaderButtonAdapter headerAdapter;
    private ButtonAdapter buttonAdapter;
    /**
     * Replaced each time a list is shown. The reward listener notifies whichever adapter is
     * current, so an unlocked suit redraws in the open list.
     */
    private ImageListAdapter imageListAdapter;

    // Suit and background drawable ids
    private ArrayList<Integer> suitSmallIds = new ArrayList<>();
    /**
     * Filled on first use by showSuitImage from the "suit_large" drawables. A list position is
     * used as the index both here and in suitSmallIds. Next will not save while this list is
     * empty.
     */
    private ArrayList<Integer> suitLargeIds = new ArrayList<>();
    /**
     * Both background lists get one placeholder entry at index 0 before the drawables. Clicking
     * position 0 opens the image-source flow, and positions 1 and up index the same way in the
     * small and large lists.
     */
    private final ArrayList<Integer> backgroundSmallIds = new ArrayList<>();
    private final ArrayList<Integer> backgroundLargeIds = new ArrayList<>();

    /**
     * pickedBitmap is the image returned by the eraser; while it is non-null, a reset rebuilds the
     * view from sourceBitmap. sourceBitmap is the photo decoded once in onCreate.
     */
    private Bitmap pickedBitmap, sourceBitmap;
    /**
     * listType is 1 while the suit list is shown, 2 for backgrounds and 0 before either opens.
     * pendingRewardIndex is -1 unless a suit position is waiting for a rewarded ad, and it is set
     * just before the ad is shown.
     */
    private int listType = 0, pendingRewardIndex = -1;

    private final int zeroValue = 0, oneValue = 1;
    /**
     * 1 while suitImage carries a MoveTouchListener, 0 otherwise. It only changes through
     * setTouchMode.
     */
    private int touchMode = 0;

    private final int defaultMoveState = 6;
    /**
     * Starts at defaultMoveState (6). The move button sets it to 5 when it makes the suit
     * draggable and back to 6 when it fixes the suit in place.
     */
    private int moveState = defaultMoveState;

    /**
     * Keeping separate composites for the final save and the eraser save lets onDestroy dispose
     * both, so no save observer delivers to an activity that is already destroyed.
     */
    private final CompositeDisposable finalDisposables = new CompositeDisposable();
    private final CompositeDisposable eraseDisposables = new CompositeDisposable();

    /**
     * Held in a field because the TakePicture contract only returns a Boolean, and cropCameraImage
     * needs the URI the photo was written to.
     */
    private Uri cameraUri = null;

    /**
     * The launchers are field initializers because registerForActivityResult must be called before
     * the activity is started. Registering later throws.
     */
    ActivityResultLauncher<Intent> eraserLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onEraserResult);

    /**
     * Opened from the permanent-denial dialog. On return, onSettingsResult checks the storage
     * permission again.
     */
    ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onSettingsResult);

    // Picks an image from the gallery and crops it.
    ActivityResultLauncher<String> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    // Launcher for taking a photo and cropping it.
    ActivityResultLauncher<Uri> takePhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::cropCameraImage);

    // Called when the user earns the reward
    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        // Earning a reward while a suit is pending writes it to the PREFS_KEY file. The part of
        // the stored value before the first comma is kept and the new index is appended after a
        // '#'. For example, "3,abc" with pending index 5 becomes "3#5,<session id>", and an empty
        // value becomes "5,<session id>".
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            if (pendingRewardIndex != -1) {
                SharedPreferences prefs = null;
                try {
                    // The preferences file is named PREFS_KEY, and the same string is used as the
                    // key inside it.
                    prefs = getSharedPreferences(AppConstants.PREFS_KEY, MODE_PRIVATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String unlockedData = prefs.getString(AppConstants.PREFS_KEY, "");
                    String combinedData = (unlockedData != null && !unlockedData.isEmpty())
                            ? unlockedData.split(",")[0] + "#" + pendingRewardIndex
                            : String.valueOf(pendingRewardIndex);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(AppConstants.PREFS_KEY, combinedData + "," + appUtils.getSessionId());
                    editor.apply();

                    // Notify adapter about data change
                    if (imageListAdapter != null) imageListAdapter.notifyDataSetChanged();

                    // Checked after the new value is stored, so the suit is shown only if
                    // isUnlocked now accepts this index.
                    if (appUtils.isUnlocked(pendingRewardIndex)) {
                        appUtils.showLoading(getString(R.string.please_wait));
                        showSuitImage(pendingRewardIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A reward with no pending suit index stores "true,<session id>". The dismissal
                // callback in loadRewardedAd reads that value and then runs the auto-erase
                // command.
                try {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String unlockedValue = "true," + appUtils.getSessionId();
                    editor.putString(AppConstants.REWARD_PREFS_KEY, unlockedValue);
                    editor.apply();
                } catch (Exception ignored) {
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_wwj_first_activity);

        // Only needs the activity context, so the ad load can start before the views are bound.
        loadInterstitialAd();

        appUtils = (new AppUtils(WwjFirstActivity.this));
        appUtils.logScreen("First Activity");

        sharedPreferences = getSharedPreferences(AppConstants.REWARD_PREFS_KEY, MODE_PRIVATE);

        rootView = findViewById(android.R.id.content);

        // Get the passed image path and convert it to a File
        String uriToString = getIntent().getStringExtra("filePath");
        File imageFile = new File(uriToString);
        // An empty path is handled further down by showing image_invalid and finishing the
        // activity.
        String path = imageFile.getPath();

        headerRecycler = findViewById(R.id.rv_header);
        bottomRecycler = findViewById(R.id.rv_bottom);
        suitBackRecycler = findViewById(R.id.rv_suit_back);

        mainLayout = findViewById(R.id.rl_main);
        captureLayout = findViewById(R.id.rl_all);

        suitImage = findViewById(R.id.iv_suit);
        backgroundImage = findViewById(R.id.iv_background);

        distanceSeekBar = findViewById(R.id.sb_distance);
        eraseSeekBar = findViewById(R.id.sb_erase);
        opacitySeekBar = findViewById(R.id.sb_opacity);
        contrastSeekBar = findViewById(R.id.sb_contrast);

        opacityContrastLayout = findViewById(R.id.ll_opacity_contrast);
        eraseLayout = findViewById(R.id.ll_erase);

        // The menus are built first because headerAdapter and buttonAdapter are notified a few
        // lines below, and handleMenuClick uses bottomButtons.
        try {
            setupHeaderMenu();           // Set up the header menu
            setupBottomMenu();           // Set up the bottom menu
        } catch (Exception | OutOfMemoryError ignored) {
            ignored.printStackTrace();
        }

        // Position 1 shows the first suit drawable after position 0, which hides the suit. This
        // call also loads suitLargeIds, which Next needs before it will save.
        showSuitImage(1);             // Default

        // The selection is stored statically in the adapter classes, so these calls set the
        // highlight for every instance: no header item, and bottom item 0 (move).
        HeaderButtonAdapter.setSelectedPosition(-1);
        ButtonAdapter.setSelectedPosition(0);
        headerAdapter.notifyDataSetChanged();
        buttonAdapter.notifyDataSetChanged();

        // Load the original image from file path
        if (!path.isEmpty()) {
            try {
                // decodeFile returns null for a file that cannot be decoded, which leads to the
                // image_invalid branch.
                sourceBitmap = BitmapFactory.decodeFile(path);
                if (sourceBitmap != null) {
                    maskView = new MaskDrawView(WwjFirstActivity.this, sourceBitmap);
                    mainLayout.addView(maskView);

                    // Starts in display-only mode, so no touch edits the mask until erase or
                    // another tool turns editing on.
                    maskView.disableEditing();

                    // Equals what the distance seekbar listener sets at progress 60 (60 × 2).
                    maskView.cursorOffset = 120;
                    maskView.invalidate();
                } else {
                    if (rootView != null) {
                        appUtils.showSnackbar(rootView, getString(R.string.image_invalid));
                    } else {
                        appUtils.showToast(getString(R.string.image_invalid));
                    }
                    // finish() does not stop onCreate, so the calls below still run. If the view
                    // was never created, the exception from handleMenuClick is caught inside that
                    // method.
                    finish();
                }
            } catch (Exception | OutOfMemoryError ignored) {
                ignored.printStackTrace();
                appUtils.showToast(getString(R.string.something_went_wrong));
                finish();
            }
        } else {
            if (rootView != null) {
                appUtils.showSnackbar(rootView, getString(R.string.image_invalid));
            } else {
                appUtils.showToast(getString(R.string.image_invalid));
            }
            finish();
        }

        // moveState still equals defaultMoveState here, so the first branch of the move case runs
        // whenever the mask view reports touch disabled.
        handleMenuClick(0, AppConstants.BOTTOM_MENU);

        // Set up seekbar listeners
        setupSeekBars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The load only starts while rewardedAd is null, so an ad that is
        // already loaded is kept.
        loadRewardedAd();
    }

    @Override
    protected void onDestroy() {
        // Disposing both composites stops the save observers, so they no longer touch views or
        // start activities after destruction. Any exception here is swallowed.
        try {
            super.onDestroy();
            appUtils.hideLoading();
            eraseDisposables.dispose();
            finalDisposables.dispose();
        } catch (Exception ignored) {
        }
    }

    // Method to handle the result of the erasing process using the ActivityResultLauncher
    private void onEraserResult(androidx.activity.result.ActivityResult result) {
        // Back from the eraser (RESULT_CANCELED) keeps the picture as it is.
        if (result.getResultCode() != RESULT_OK) return;
        try {
            // Show a loading indicator while processing
            appUtils.showLoading(getString(R.string.please_wait));

            // The result intent is never read. The edited image is taken from TEMP_IMAGE_PATH, so
            // WwjEraserActivity must leave its output there when it saves.
            String tempPath = AppConstants.TEMP_IMAGE_PATH;

            // The path always comes from the fixed constant, not from the result intent.
            String path = new File(tempPath).getPath();

            if (!path.isEmpty()) {
                try {
                    pickedBitmap = BitmapFactory.decodeFile(path);

                    if (pickedBitmap != null) {

                        // The old mask view is removed before the new one is added, so mainLayout
                        // never stacks two mask views.
                        mainLayout.removeAllViews();
                        maskView = new MaskDrawView(WwjFirstActivity.this, pickedBitmap);
                        mainLayout.addView(maskView);

                        // These two flags leave the new view display-only, like the start image
                        // after disableEditing.
                        maskView.touchEnabled = false;
                        maskView.showCursor = false;

                        maskView.cursorOffset = 120;
                        maskView.invalidate();
                    } else {
                        appUtils.hideLoading();
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                    ignored.printStackTrace();
                    appUtils.hideLoading();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            } else {
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            // Called on every path out of the block so the spinner never stays visible; calling it
            // twice on failure paths is harmless.
            appUtils.hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.hideLoading();
        }

        // After any successful eraser return, the highlight goes back to the move item and the
        // move command runs again.
        updateMenuSelection(AppConstants.BOTTOM_MENU);
        handleMenuClick(0, AppConstants.BOTTOM_MENU);
    }

    // Method to update the selected menu item based on the menu type (header or bottom)
    private void updateMenuSelection(String menuType) {
        // Selects item 0 of one menu and clears the other. The adapters are null-checked because
        // this can run before they are built.
        if (menuType.equalsIgnoreCase(AppConstants.HEADER_MENU)) {
            HeaderButtonAdapter.setSelectedPosition(0);  // Select the first header menu item
            ButtonAdapter.setSelectedPosition(-1);  // Deselect bottom menu
        } else {
            HeaderButtonAdapter.setSelectedPosition(-1);  // Deselect header menu
            ButtonAdapter.setSelectedPosition(0);  // Select the first bottom menu item
        }

        // Notify adapters to update UI if they are not null
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
        if (buttonAdapter != null) {
            buttonAdapter.notifyDataSetChanged();
        }
    }

    private void onSettingsResult(ActivityResult result) {
        // Only the first entry of AppConstants.STORAGE_PERMISSIONS is rechecked after returning from the
        // settings screen. If it is still denied, nothing further happens.
        if (ContextCompat.checkSelfPermission(WwjFirstActivity.this, AppConstants.STORAGE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            // Type 1 is the save request, so a permission granted in settings resumes the Next
            // flow.
            checkPermissions(1);  // Permission granted, check permissions
        }
    }

    // Method to handle setup through the header menu
    private void setupHeaderMenu() {
        try {

            // The list is cleared first because this method runs again from resetMenus; without
            // the clear the buttons would be duplicated.
            if (headerButtons != null && headerButtons.size() > 0) {
                headerButtons.clear();
            }

            // Added in the order the header case numbers in handleMenuClick expect.
            headerButtons.add(new ButtonModel(getString(R.string.opacity), "", R.drawable.ic_opacity));
            headerButtons.add(new ButtonModel(getString(R.string.undo), "", R.drawable.ic_undo));
            headerButtons.add(new ButtonModel(getString(R.string.redo), "", R.drawable.ic_redo));
            headerButtons.add(new ButtonModel(getString(R.string.reset), "", R.drawable.ic_refresh));
            headerButtons.add(new ButtonModel(getString(R.string.next), "", R.drawable.ic_next));

            if (headerButtons.size() > 0) {
                headerAdapter = new HeaderButtonAdapter(WwjFirstActivity.this, headerButtons);
                headerRecycler.setAdapter(headerAdapter);

                // Five columns put all five buttons in one row.
                headerRecycler.setLayoutManager(new GridLayoutManager(WwjFirstActivity.this, 5));

                // A new adapter and listener are installed on every call. The listener reads
                // headerAdapter and buttonAdapter at click time, so it always uses the current
                // ones.
                RecyclerTouchListener.replaceItemListener(headerRecycler, new RecyclerTouchListener(WwjFirstActivity.this, headerRecycler, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // Selecting a header item clears the bottom selection. Both adapters are
                        // notified so both rows redraw their highlight.
                        HeaderButtonAdapter.setSelectedPosition(position);
                        ButtonAdapter.setSelectedPosition(-1);

                        headerAdapter.notifyDataSetChanged();
                        buttonAdapter.notifyDataSetChanged();

                        handleMenuClick(position, AppConstants.HEADER_MENU);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
            } else {
                try {
                    recreate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    // Method to handle setup through the bottom menu
    private void setupBottomMenu() {
        // Cleared before refilling for the same reason as the header list.
        if (bottomButtons.size() > 0) {
            bottomButtons.clear();
        }
        try {
            // The order must match the bottom case numbers in handleMenuClick.
            bottomButtons.add(new ButtonModel(getString(R.string.move), "", R.drawable.zoom));
            bottomButtons.add(new ButtonModel(getString(R.string.auto), "", R.drawable.ic_auto_erase));
            bottomButtons.add(new ButtonModel(getString(R.string.erase), "", R.drawable.ic_erase));
            bottomButtons.add(new ButtonModel(getString(R.string.suit), "", R.drawable.ic_suit));
            bottomButtons.add(new ButtonModel(getString(R.string.background), "", R.drawable.bg_btn));

            if (bottomButtons.size() > 0) {
                buttonAdapter = new ButtonAdapter(WwjFirstActivity.this, bottomButtons);
                bottomRecycler.setAdapter(buttonAdapter);

                bottomRecycler.setLayoutManager(new GridLayoutManager(WwjFirstActivity.this, 5));

                // The click handler clears the header highlight, marks the clicked bottom item,
                // redraws both rows and runs the bottom command.
                RecyclerTouchListener.replaceItemListener(bottomRecycler, new RecyclerTouchListener(WwjFirstActivity.this, bottomRecycler, new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        HeaderButtonAdapter.setSelectedPosition(-1);
                        ButtonAdapter.setSelectedPosition(position);

                        headerAdapter.notifyDataSetChanged();
                        buttonAdapter.notifyDataSetChanged();

                        handleMenuClick(position, AppConstants.BOTTOM_MENU);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));
            } else {
                try {
                    recreate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    // Method to handle menu item clicks
    @SuppressLint("ClickableViewAccessibility")
    private void handleMenuClick(int menuIndex, String menuType) {
        try {
            // Every command starts with the erase, opacity and list panels hidden, and each case
            // then shows only its own panel.
            hideControls();
            if (menuType.equalsIgnoreCase(AppConstants.HEADER_MENU)) {  // Header menu
                switch (menuIndex) {
                    case 0:
                        // Opacity mode hides the brush marks and fixes the suit in place while the
                        // opacity and contrast bars are shown.
                        showOpacityControls();    // Show opacity controls
                        resetMaskState();
                        setTouchMode(0);
                        break;
                    case 1:
                        // Undo and redo do not change the suit's touch mode themselves, so it is
                        // reset here after each.
                        undoMask();
                        setTouchMode(0);
                        break;
                    case 2:
                        redoMask();
                        setTouchMode(0);
                        break;
                    case 3:
                        // The reset dialog sets touch mode 0 itself, and the actual reset waits
                        // for the user to confirm.
                        showResetDialog();
                        break;
                    case 4:
                        // The brush marks are hidden before saving, so the captured layout does
                        // not include them.
                        setTouchMode(0);
                        resetMaskState();

                        // Next proceeds to the permission check and save only when
                        // AppUtils.isNullOrEmpty(suitLargeIds) returns false. Otherwise it
                        // shows the cant_go_without_suit message.
                        if (!AppUtils.isNullOrEmpty(suitLargeIds)) {
                            // Type 1 makes the permission listener call saveFinalImage once all
                            // permissions are granted.
                            checkPermissions(1);
                        } else {
                            if (rootView != null) {
                                appUtils.showSnackbar(rootView, getString(R.string.cant_go_without_suit));
                            } else {
                                appUtils.showToast(getString(R.string.cant_go_without_suit));
                            }
                        }
                        break;
                }
            } else if (menuType.equalsIgnoreCase(AppConstants.BOTTOM_MENU)) {  // Bottom menu
                switch (menuIndex) {
                    case 0:
                        // The first branch (zoom icon, moveState 6, editing off, suit fixed) runs
                        // only when mask touch is disabled and either the suit is currently
                        // draggable or moveState is still 6. Every other case makes the suit
                        // draggable and sets moveState 5. For example, if another tool set
                        // touchMode 0 while moveState was 5, pressing Move makes the suit
                        // draggable again.
                        if (!maskView.touchEnabled && (touchMode == 1 || moveState == defaultMoveState)) {

                            if (bottomButtons != null && bottomButtons.size() > 0) {
                                // The button model at index 0 is replaced to swap its icon, and
                                // notifyItemChanged(0) below redraws only that cell.
                                bottomButtons.set(0, new ButtonModel(getString(R.string.move), "", R.drawable.zoom));
                            }

                            moveState = defaultMoveState;
                            disableMaskEdit();
                            setTouchMode(0);
                        } else {
                            if (bottomButtons != null && bottomButtons.size() > 0) {
                                bottomButtons.set(0, new ButtonModel(getString(R.string.move), "", R.drawable.ic_suit_move));
                            }

                            moveState = 5;
                            resetMaskState();
                            setTouchMode(1);
                        }

                        if (buttonAdapter != null) {
                            buttonAdapter.notifyItemChanged(0);
                        }

                        break;
                    case 1:
                        // Reading mainBitmap is wrapped in its own try so that a missing view
                        // shows a toast instead of leaving the switch.
                        Bitmap mainBitmap = null;
                        try {
                            mainBitmap = maskView.mainBitmap;
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                        if (mainBitmap != null) {
                            // The save runs asynchronously; its callback opens the eraser (through
                            // an interstitial if one is loaded) or reports the failure.
                            saveBitmapForEraser(mainBitmap);
                        } else {
                            appUtils.showToast(getString(R.string.something_went_wrong));
                        }

                        setTouchMode(0);
                        // Both menus are rebuilt with no selection while the save is still
                        // running.
                        resetMenus();

                        break;
                    case 2:
                        // Shows the erase panel and the cursor. The suit stays fixed so touches go
                        // to the mask.
                        enableEraseMode();
                        setTouchMode(0);
                        break;
                    case 3:
                        // Before the suit or background list opens, the brush marks are hidden and
                        // suit dragging is turned off.
                        resetMaskState();
                        setTouchMode(0);
                        showSuitList();
                        break;
                    case 4:

                        resetMaskState();
                        setTouchMode(0);
                        showBackgroundList();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method to clear the menu selections and rebuild both menus
    private void resetMenus() {
        // The selection is cleared before the rebuild, so the new adapters draw with no item
        // highlighted.
        HeaderButtonAdapter.setSelectedPosition(-1);
        ButtonAdapter.setSelectedPosition(-1);
        setupHeaderMenu();
        setupBottomMenu();
    }

    // Method to disable the mask editing when not in use
    @SuppressLint("ClickableViewAccessibility")
    private void disableMaskEdit() {
        if (maskView != null) {
            maskView.showCursor = false;
            maskView.disableEditing();
            try {
                // When the view reports toggled and has a bitmap, inverseMatrix is recomputed from
                // imageMatrix. Matrix.invert writes the inverse into its argument and returns
                // false if imageMatrix cannot be inverted. The same step follows in
                // enableEraseMode, undo and redo.
                if (maskView.isToggled()) {
                    if (maskView.mainBitmap != null) {
                        maskView.imageMatrix.invert(maskView.inverseMatrix);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Method to enable the erase mode
    @SuppressLint("ClickableViewAccessibility")
    private void enableEraseMode() {
        if (maskView != null) {
            maskView.showCursor = true;
            // Switches the mask view into its erase drawing state. The erase panel is shown only
            // when a view exists.
            maskView.clearMode();
            if (maskView.isToggled()) {
                if (maskView.mainBitmap != null) {
                    maskView.imageMatrix.invert(maskView.inverseMatrix);
                }
            }
            eraseLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    // Method to set up the seekbar listeners
    private void setupSeekBars() {
        // Set the SeekBar listener for the cursor seekbar
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // invalidate only schedules a redraw, so the offset set on the next line is
                // already in place when the frame is drawn. For example, progress 50 gives an
                // offset of 100.
                if (maskView != null) {
                    try {
                        maskView.invalidate();
                        maskView.cursorOffset = progress * 2;
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set the SeekBar listener for the contrast seekbar
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (maskView != null) {
                    try {
                        // The raw progress value is passed as is, with no scaling.
                        maskView.set_contrast(progress);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set the SeekBar listener for the erase seekbar
        eraseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (maskView != null) {
                    try {
                        // Values of 25 or less are ignored, so the brush keeps the last width
                        // above 25. For example, progress 40 sets stroke width 40 and brushRadius
                        // 20.
                        if (progresValue > 25) {
                            maskView.strokePaint.setStrokeWidth(progresValue);
                            maskView.brushRadius = progresValue * 1.0f / 2;
                        }
                        maskView.invalidate();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set the SeekBar listener for the opacity seekbar
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // The progress is divided by 100 to give a View alpha, so progress 50 gives
                    // 0.5f. The whole mask view fades, not only the mask.
                    float opacity = progress / 100.0f;
                    maskView.setAlpha(opacity);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // Method to hide all controls (erase, opacity, suit back)
    private void hideControls() {
        // GONE rather than INVISIBLE, so the hidden panels give their space back to the layout.
        eraseLayout.setVisibility(LinearLayout.GONE);
        opacityContrastLayout.setVisibility(LinearLayout.GONE);
        suitBackRecycler.setVisibility(RecyclerView.GONE);
    }

    // Method to set touch mode (1 lets the suit image be moved)
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchMode(int mode) {
        touchMode = mode;
        if (mode == 1) {
            // A new MoveTouchListener is attached each time mode 1 is set; any other mode removes
            // the listener so suitImage ignores drags.
            suitImage.setOnTouchListener(new MoveTouchListener());
        } else {
            suitImage.setOnTouchListener(null);
        }
    }

    // Method to show the list of suit images
    private void showSuitList() {
        // The ids are loaded from "suit_small" only while the list is empty, so later openings
        // reuse it.
        if (suitSmallIds != null && suitSmallIds.size() <= 0) {
            suitSmallIds = appUtils.getDrawableIds("suit_small");
        }

        if (suitSmallIds != null && suitSmallIds.size() > 0) {
            appUtils.hideLoading();
            suitBackRecycler.setVisibility(RecyclerView.VISIBLE);
            listType = 1;

            // The same listType value is given to the adapter and read by the click handler, which
            // checks it when the click happens.
            imageListAdapter = new ImageListAdapter(WwjFirstActivity.this, suitSmallIds, listType);
            suitBackRecycler.setAdapter(imageListAdapter);

            suitBackRecycler.setLayoutManager(new LinearLayoutManager(WwjFirstActivity.this, LinearLayoutManager.HORIZONTAL, false));

            RecyclerTouchListener.replaceItemListener(suitBackRecycler, new RecyclerTouchListener(WwjFirstActivity.this, suitBackRecycler, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // suitBackRecycler is shared by the suit and background lists, and each
                    // opening replaces the listener, which branches on listType.
                    if (listType == 1) {
                        // An unlocked position is shown at once. A locked one opens a dialog
                        // offering to unlock it with a rewarded ad.
                        if (appUtils.isUnlocked(position)) {
                            appUtils.showLoading(getString(R.string.please_wait));
                            showSuitImage(position);
                        } else {
                            // Create dialog for unlocking
                            Dialog dialog = new Dialog(WwjFirstActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // The dialog cannot be cancelled by back or an outside touch, so only
                            // the cancel icon or the watch button closes it.
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.wwjlayout_dialog);

                            ImageView ivCancel = dialog.findViewById(R.id.iv_cancel);
                            ImageView ivFeature = dialog.findViewById(R.id.iv_feature);

                            TextView tvTitle = dialog.findViewById(R.id.tv_title);
                            TextView tvMessage = dialog.findViewById(R.id.tv_message);
                            LinearLayout llWatch = dialog.findViewById(R.id.ll_watch);

                            // Set suit preview
                            try {
                                // The preview uses the small drawable at the same position that
                                // would be shown after unlocking.
                                ivFeature.setImageResource(suitSmallIds.get(position));
                            } catch (Exception | OutOfMemoryError ignored) {
                                ignored.printStackTrace();
                            }

                            String msgText = getString(R.string.watch_a_video) + " " + getString(R.string.suit);
                            String titleText = getString(R.string.unlock) + " " + getString(R.string.suit);

                            tvMessage.setText(msgText);
                            tvTitle.setText(titleText);

                            ivCancel.setOnClickListener(view1 -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            });

                            llWatch.setOnClickListener(view1 -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // Without a network connection no ad is shown and
                                // pendingRewardIndex is left unchanged.
                                if (appUtils.isNetworkAvailable()) {
                                    if (rewardedAd != null) {

                                        // Set just before showing, so the reward listener knows
                                        // which position to unlock. The dismissal callback sets it
                                        // back to -1.
                                        pendingRewardIndex = position;

                                        // Show the reward ad if available
                                        rewardedAd.show(WwjFirstActivity.this, rewardListener);
                                    } else {
                                        // Starts a new load so that a later tap may find an ad
                                        // ready.
                                        loadRewardedAd();
                                        appUtils.showToast(getString(R.string.no_video_available));
                                    }
                                } else {
                                    appUtils.showToast(getString(R.string.no_internet));
                                }
                            });

                            dialog.show();
                        }
                    } else if (listType == 2) {
                        // Only reached if listType changed to 2 after this listener was installed.
                        showBackgroundImage(position);
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));
        }
    }

    // Method to show a dialog with reset options
    private void showResetDialog() {
        setTouchMode(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFirstActivity.this);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.alert_dialog_reset);
        // The actual reset only runs when the user confirms. No dismisses the dialog and leaves
        // the image as it is.
        builder.setPositiveButton(R.string.yes_button, this::onResetConfirmed);
        builder.setNegativeButton(R.string.no_button, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.create().show();
    }

    // Method to reset UI and bitmap after user confirms reset
    private void onResetConfirmed(DialogInterface dialogInterface, int i) {
        // The current view is reset first. If no eraser result is shown, this reset view stays in
        // place.
        if (maskView != null) {
            maskView.reset();
        }

        // An eraser result is dropped by rebuilding the view from the original photo, with the
        // same display-only setup as in onCreate.
        if (pickedBitmap != null) {
            pickedBitmap = null;
            try {
                mainLayout.removeAllViews();
                maskView = new MaskDrawView(WwjFirstActivity.this, sourceBitmap);
                mainLayout.addView(maskView);

                // Disable editing and reset cursor
                maskView.disableEditing();

                maskView.cursorOffset = 120;
                maskView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }

    // Method to undo the last mask change
    private void undoMask() {
        if (maskView != null) {
            maskView.undo();
            // The inverse matrix is recomputed after undo, as in disableMaskEdit, while the view
            // reports toggled.
            if (maskView.isToggled()) {
                if (maskView.mainBitmap != null) {
                    maskView.imageMatrix.invert(maskView.inverseMatrix);
                }
            }
        }
    }

    // Method to redo the last undone mask change
    private void redoMask() {
        // Mirrors undoMask with the view's redo step.
        if (maskView != null) {
            maskView.redo();
            if (maskView.isToggled()) {
                if (maskView.mainBitmap != null) {
                    maskView.imageMatrix.invert(maskView.inverseMatrix);
                }
            }
        }
    }

    // Method to save a screenshot of the composed layout
    private String saveScreenshot(Bitmap screenshot, Boolean isSuccess) throws Throwable {
        String path = null;

        // A null screenshot, for example from a failed capture, skips the write and returns null.
        if (screenshot != null) {
            try {
                String root = appUtils.getImageDirectory();

                // The name is fixed, so each save overwrites the previous screenshot in the image
                // directory.
                File fileForSave = new File(root, AppConstants.SCREENSHOT_FILE_NAME + ".png");
                path = fileForSave.getPath();

                // createNewFile returns false when the file already exists. The stream opened
                // below truncates it either way.
                fileForSave.createNewFile();

                // The PNG is first compressed into memory and then written in one call. PNG
                // ignores the quality value of 100.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, baos);

                byte[] bytes = baos.toByteArray();

                // try-with-resources closes the stream even when the write throws.
                try (FileOutputStream fileOutputStream = new FileOutputStream(fileForSave)) {

                    fileOutputStream.write(bytes);

                    fileOutputStream.flush();
                }

            } catch (Exception | OutOfMemoryError ignored) {
                // A file that was not written is no result: null ends in the callback's onError.
                path = null;
            }
        }

        return path;

    }

    /**
     * Returns a bitmap of captureLayout's current size, or null on any exception.
     * Bitmap.createBitmap throws if the layout has not been laid out and its width or height is 0.
     */
    private Bitmap captureLayoutBitmap() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(captureLayout.getWidth(),
                    captureLayout.getHeight(), Bitmap.Config.ARGB_8888);

            // Hide circle and dot paint before drawing
            maskView.circlePaint.setAlpha(0);
            // The cursor circle and dot are made transparent so they do not appear in the saved
            // picture; this method does not restore them.
            maskView.dotPaint.setAlpha(0);

            Canvas canvas = new Canvas(bitmap);
            // Draws the layout and all its children (background, mask view, suit) onto the bitmap
            // in their on-screen order.
            captureLayout.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private String saveErasedBitmap(Bitmap eraseBitmap, Boolean isSuccess) throws Throwable {
        String path = null;

        try {

            // Written to the same image directory as the screenshot, under ERASED_FILE_NAME, which
            // the eraser screen receives through openEraser.
            String root = appUtils.getImageDirectory();

            File fileForSave = new File(root, AppConstants.ERASED_FILE_NAME + ".png");
            path = fileForSave.getPath();

            // An existing file is overwritten, as in saveScreenshot.
            fileForSave.createNewFile();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            eraseBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] bytes = baos.toByteArray();

            try (FileOutputStream fileOutputStream = new FileOutputStream(fileForSave)) {

                fileOutputStream.write(bytes);

                fileOutputStream.flush();
            }

        } catch (Exception | OutOfMemoryError ignored) {
            // As in saveScreenshot, a failed write returns null and ends in onError.
            path = null;
        }

        return path;

    }

    // Method to show opacity and contrast controls
    private void showOpacityControls() {
        // Opacity mode switches off the brush cursor and mask touch before showing the sliders.
        if (maskView != null) {
            maskView.showCursor = false;
            maskView.touchEnabled = false;
        }
        opacityContrastLayout.setVisibility(LinearLayout.VISIBLE);
    }

    // Method to show a selected suit image
    @SuppressLint("ClickableViewAccessibility")
    private void showSuitImage(int position) {
        // Loaded only while the list is empty, so the drawable scan runs at most once after it
        // succeeds.
        if (suitLargeIds != null && suitLargeIds.size() <= 0) {
            suitLargeIds = appUtils.getDrawableIds("suit_large");
        }

        if (suitLargeIds != null && suitLargeIds.size() > 0) {
            try {
                // For position 0 we don't load any suit image
                if (position == 0) {
                    // Position 0 hides the suit instead of loading a drawable.
                    suitImage.setVisibility(ImageView.GONE);
                } else {
                    suitImage.setImageResource(suitLargeIds.get(position));
                    suitImage.setVisibility(ImageView.VISIBLE);
                }
                // Hides the spinner started by the unlock paths and the suit list.
                appUtils.hideLoading();
            } catch (Exception | OutOfMemoryError ignored) {
                ignored.printStackTrace();
                appUtils.hideLoading();
            }
        }
    }

    // Method to show the list of background images
    private void showBackgroundList() {

        // The placeholder is added only while the list is empty, so it stays at index 0 on later
        // openings.
        if (backgroundSmallIds.size() <= 0) {
            try {
                // Add a dummy value for the first position
                backgroundSmallIds.add(123);

                // Add all images from the background_small folder
                backgroundSmallIds.addAll(appUtils.getDrawableIds("background_small"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // At least one real drawable must follow the placeholder before the list is shown.
        if (backgroundSmallIds.size() > 1) { // Greater than 1 because we added a dummy value
            suitBackRecycler.setVisibility(RecyclerView.VISIBLE);
            listType = 2;

            imageListAdapter = new ImageListAdapter(WwjFirstActivity.this, backgroundSmallIds, listType);
            suitBackRecycler.setAdapter(imageListAdapter);

            suitBackRecycler.setLayoutManager(new LinearLayoutManager(WwjFirstActivity.this, LinearLayoutManager.HORIZONTAL, false));

            // This listener replaces the suit list's listener, but it also handles listType 1 with
            // the same unlock dialog, so it behaves correctly whatever listType holds at click
            // time.
            RecyclerTouchListener.replaceItemListener(suitBackRecycler, new RecyclerTouchListener(WwjFirstActivity.this, suitBackRecycler, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    if (position == 0 && listType == 2) {
                        // Before Android R, the cropper's own picker is used and its result
                        // arrives in onActivityResult. From R on, the app's dialog chooses between
                        // the gallery and camera launchers, and both end in the same cropper.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            CropImage.activity().start(WwjFirstActivity.this);
                        } else {
                            // Show dialog to choose image source
                            showImageSourceDialog();
                        }
                    } else {
                        if (listType == 2) {
                            // Positions 1 and up index backgroundLargeIds, which has the same
                            // leading placeholder as the small list.
                            showBackgroundImage(position);
                        } else if (listType == 1) {
                            // Handle suit image click
                            if (appUtils.isUnlocked(position)) {
                                // Same unlock flow as in showSuitList, using the suit lists and
                                // the shared reward listener.
                                appUtils.showLoading(getString(R.string.please_wait));
                                showSuitImage(position);
                            } else {
                                // Create dialog for unlocking
                                Dialog dialog = new Dialog(WwjFirstActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(false);
                                dialog.setContentView(R.layout.wwjlayout_dialog);

                                ImageView ivCancel = dialog.findViewById(R.id.iv_cancel);
                                ImageView ivFeature = dialog.findViewById(R.id.iv_feature);

                                TextView tvTitle = dialog.findViewById(R.id.tv_title);
                                TextView tvMessage = dialog.findViewById(R.id.tv_message);
                                LinearLayout llWatch = dialog.findViewById(R.id.ll_watch);

                                // Set suit preview
                                try {
                                    ivFeature.setImageResource(suitSmallIds.get(position));
                                } catch (Exception | OutOfMemoryError ignored) {
                                    ignored.printStackTrace();
                                }

                                String msgText = getString(R.string.watch_a_video) + " " + getString(R.string.suit);
                                String titleText = getString(R.string.unlock) + " " + getString(R.string.suit);

                                tvMessage.setText(msgText);
                                tvTitle.setText(titleText);

                                ivCancel.setOnClickListener(view1 -> {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                });

                                llWatch.setOnClickListener(view1 -> {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    if (appUtils.isNetworkAvailable()) {
                                        if (rewardedAd != null) {

                                            // As in the suit list, the position is recorded before
                                            // the ad is shown so the reward listener can unlock
                                            // it.
                                            pendingRewardIndex = position;

                                            // Show the reward ad if available
                                            rewardedAd.show(WwjFirstActivity.this, rewardListener);
                                        } else {
                                            loadRewardedAd();
                                            appUtils.showToast(getString(R.string.no_video_available));
                                        }
                                    } else {
                                        appUtils.showToast(getString(R.string.no_internet));
                                    }
                                });

                                dialog.show();
                            }
                        }
                    }
                }

                @Override
                public void onLongClick(View view, int position) { }
            }));
        }
    }

    // Method to show the selected background image
    private void showBackgroundImage(int position) {
        // The large list gets the same placeholder at index 0 so a small-list position can be used
        // as an index here unchanged.
        if (backgroundLargeIds.size() <= 0) {
            // Add a dummy value for the first position
            backgroundLargeIds.add(123);

            // Add all images from the background_large folder
            backgroundLargeIds.addAll(appUtils.getDrawableIds("background_large"));
        }

        if (backgroundLargeIds.size() > 0) {
            try {
                // Any exception, such as an index beyond the list, is caught and only hides the
                // spinner.
                backgroundImage.setImageResource(backgroundLargeIds.get(position));
                appUtils.hideLoading();
            } catch (Exception | OutOfMemoryError ignored) {
                ignored.printStackTrace();
                appUtils.hideLoading();
            }
        } else {
            if (rootView != null) {
                appUtils.showSnackbar(rootView, getString(R.string.something_went_wrong));
            } else {
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        }
    }

    // Handles the result of the crop activity after the user has cropped an image.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cropper's request code is handled here. Any non-OK result, including a
        // cancelled crop, returns the menu to the move command.
        if (resultCode == RESULT_OK) {
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                final CropImageView.CropResult result = CropImage.getActivityResult(data);

                // The spinner covers the path lookup and decode below and is hidden after either
                // outcome.
                appUtils.showLoading(getString(R.string.please_wait));

                String filePath = null;
                try {
                    // Converts the cropper's result URI to a file path. If that fails, filePath
                    // stays null and image_invalid is shown.
                    filePath = AppUtils.getFilePath(WwjFirstActivity.this, result.getUri());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Bitmap bitmap = null;
                if (filePath != null) {
                    File cropImageFile = new File(filePath);
                    try {
                        bitmap = BitmapFactory.decodeFile(cropImageFile.getPath());
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        // The cropped image replaces any background drawable as the background
                        // bitmap.
                        backgroundImage.setImageBitmap(bitmap);
                    }
                } else {
                    if (rootView != null) {
                        appUtils.showSnackbar(rootView, getString(R.string.image_invalid));
                    } else {
                        appUtils.showToast(getString(R.string.image_invalid));
                    }
                }
                appUtils.hideLoading();
            }
        } else {
            updateMenuSelection(AppConstants.BOTTOM_MENU);
            handleMenuClick(0, AppConstants.BOTTOM_MENU);
        }

        // Passed on to the superclass in every case, after the crop result has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handles the callback from the image picker
    private void onImagePicked(Uri uri) {
        // GetContent returns null when the user leaves the picker without choosing.
        if (uri != null) {
            // The picked image goes through the same cropper, whose result is handled in
            // onActivityResult.
            CropImage.activity(uri).start(this);  // Crop the selected image
        } else {
            appUtils.showToast(getString(R.string.image_invalid));
        }
    }

    // Method to show a dialog to select image source (camera or gallery)
    private void showImageSourceDialog() {
        CharSequence[] dialogList = {getString(R.string.dialog_message_select_picture),
                getString(R.string.dialog_message_take_picture)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_message_get_picture));

        // The indexes match dialogList: 0 for the gallery, 1 for the camera.
        builder.setItems(dialogList, (dialog, which) -> onImageSourceSelected(dialog, which));
        builder.show();
    }

    // Handles the selected image source from the dialog
    private void onImageSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                pickImageLauncher.launch("image/*");
                break;

            case 1:

                // The photo file is created in the app-specific pictures directory. Its
                // timestamped name keeps each capture apart.
                try {
                    // Generate a timestamp for the camera photo
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                    // Get the external directory for storing pictures
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                    // Create a temporary file to store the photo
                    File photoFile = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);

                    // Get the URI for the photo using FileProvider
                    cameraUri = FileProvider.getUriForFile(this, "com.callavex.women.winter.jacket.suit.photo.editor.montage.provider", photoFile);

                    // Launch the camera to take the photo
                    takePhotoLauncher.launch(cameraUri);
                } catch (Exception | OutOfMemoryError ignored) {
                    // FileProvider.getUriForFile throws if the authority string does not match a
                    // provider declared for the app; that and any file error end here without
                    // launching the camera.
                    ignored.printStackTrace();
                }
                break;
        }
        // The dialog is dismissed for either choice, including when the camera launch failed.
        dialog.dismiss();
    }

    // Method to crop the image taken from the camera
    private void cropCameraImage(Boolean success) {
        // success is false when the camera returns without a saved photo. Only then, or without a
        // URI, is image_invalid shown.
        if (success && cameraUri != null) {
            // Crop the captured image
            CropImage.activity(cameraUri).start(this);
        } else {
            appUtils.showToast(getString(R.string.image_invalid));
        }
    }

    // Method to save the final composed image
    private void saveFinalImage() {
        // The spinner stays up until the final callback's onNext or onError.
        appUtils.showLoading(getString(R.string.please_wait));

        // The layout is drawn here on the main thread; only the file is written on the IO thread.
        Bitmap screenshot = null;
        try {
            // captureLayoutBitmap returns null on failure, and the null then reaches the save as
            // described there.
            screenshot = captureLayoutBitmap();
        } catch (Exception | OutOfMemoryError ignored) {
        }

        DisposableObserver<String> observer = createFinalCallback();

        // The file is written on the IO scheduler, and the result is delivered on the main thread
        // because the callback touches views and starts an activity.
        createFinalSaveObservable(screenshot)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

        // Added so that onDestroy can dispose it if the activity dies during the save.
        finalDisposables.add(observer);
    }

    /**
     * Creates an Observable for saving the bitmap for eraser operation.
     */
    private Observable<String> createEraseSaveObservable(final Bitmap bitmap) {
        // just(true) emits one item, so the map runs the save once on the subscribing scheduler.
        // RxJava 3's Function may throw Throwable, so the throws clause on the save method is
        // allowed.
        return Observable.just(true).map(aBoolean -> {
            // ===== Bitmap saving process ===== //
            return saveErasedBitmap(bitmap, aBoolean);
        });
    }

    /**
     * Creates an Observable for saving the final edited bitmap.
     */
    private Observable<String> createFinalSaveObservable(final Bitmap screenshot) {
        // Same single-emission pattern as the erase observable, around saveScreenshot.
        return Observable.just(true).map(aBoolean -> {
            // ===== Bitmap saving process ===== //
            return saveScreenshot(screenshot, aBoolean);
        });
    }

    /**
     * Saves the given bitmap for eraser operation.
     */
    private void saveBitmapForEraser(final Bitmap mainBitmap) {
        appUtils.showLoading(getString(R.string.please_wait));

        DisposableObserver<String> observer = createEraseCallback();

        // Same threading as the final save: written on the IO thread, delivered on the main
        // thread.
        createEraseSaveObservable(mainBitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);

        // Tracked separately so that onDestroy disposes it.
        eraseDisposables.add(observer);
    }

    /**
     * Creates a callback for the erase operation.
     */
    private DisposableObserver<String> createEraseCallback() {
        // onNext always hides the spinner. A non-empty path opens the eraser, through the
        // interstitial when one is loaded.
        return new DisposableObserver<String>() {
            @Override
            public void onNext(String path) {
                // Handle bitmap saving
                appUtils.hideLoading();

                try {
                    // Launch eraser screen if the save was successful
                    if (!AppUtils.isNullOrEmpty(path)) {

                        // The callback is set on the loaded ad before show, so dismissal or a
                        // failure to show both lead to openEraser.
                        if (interstitialAd != null) {
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // The field must be cleared before reloading, because
                                    // loadInterstitialAd starts a load only when interstitialAd is
                                    // null. When an ad object is held, the eraser screen opens
                                    // only from this callback (a failure to show calls it too).
                                    interstitialAd = null;

                                    loadInterstitialAd();

                                    openEraser(path);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    onAdDismissedFullScreenContent();
                                }
                            });

                            interstitialAd.show(WwjFirstActivity.this);
                        } else {
                            // With no interstitial loaded, the eraser opens at once.
                            openEraser(path);
                        }
                    } else {
                        // An empty path or an exception here shows a toast and closes this screen.
                        appUtils.showToast(getString(R.string.something_went_wrong));

                        finish();
                    }
                } catch (Exception e) {
                    // Handle image saving failure
                    appUtils.showToast(getString(R.string.something_went_wrong));

                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Handle error
                appUtils.hideLoading();
                // Errors, including a null result from the save, only hide the spinner and show a
                // toast; the activity stays open.
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private void openEraser(String path) {
        Intent intent = new Intent(WwjFirstActivity.this, WwjEraserActivity.class);
        // The saved file's path is passed under "eraseImage". The result comes back through
        // eraserLauncher to onEraserResult.
        intent.putExtra("eraseImage", path);
        eraserLauncher.launch(intent);
    }

    /**
     * Creates a callback for the final image saving operation.
     */
    private DisposableObserver<String> createFinalCallback() {
        // Same ad flow as the erase callback, but the result opens WwjFinalActivity with the saved
        // path under "editedFile".
        return new DisposableObserver<String>() {
            @Override
            public void onNext(String path) {
                appUtils.hideLoading();

                // The menus are reset before the path is checked. A save that wrote no file returns
                // null, which ends in onError instead.
                resetMenus();

                // An empty path starts no activity and shows no message here.
                if (!AppUtils.isNullOrEmpty(path)) {
                    if (interstitialAd != null) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // The field is cleared before reloading for the same reason as in
                                // the erase callback. When an ad object is held, the final screen
                                // opens only from here (a failure to show calls it too).
                                interstitialAd = null;

                                loadInterstitialAd();

                                Intent intent = new Intent(WwjFirstActivity.this, WwjFinalActivity.class);
                                intent.putExtra("editedFile", path);
                                startActivity(intent);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                onAdDismissedFullScreenContent();
                            }
                        });
                        interstitialAd.show(WwjFirstActivity.this);
                    } else {
                        // With no interstitial loaded, the final screen opens at once.
                        Intent intent = new Intent(WwjFirstActivity.this, WwjFinalActivity.class);
                        intent.putExtra("editedFile", path);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Handle final saving error
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Check the required permissions and handle the save operation if permissions are granted.
     */
    private void checkPermissions(int type) {
        // Requests storage write, storage read and camera together. Only when all three are
        // granted does type 1 save the image.
        Dexter.withContext(WwjFirstActivity.this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The system request continues without a custom explanation first.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A denial that is not permanent shows the rationale dialog, whose grant
                        // button runs this check again.
                        if (report.areAllPermissionsGranted()) {
                            if (type == 1) {
                                saveFinalImage();
                            }
                        } else {
                            showPermissionRationale(false, type);
                        }

                        // A permanent denial shows the dialog variant whose grant button opens the
                        // app's settings page.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale(true, type);
                        }
                    }
                }).check();
    }

    /**
     * Displays a rationale dialog for permissions.
     */
    private void showPermissionRationale(final boolean isPermanentlyDenied, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));

        // The denial kind and request type are passed on so the dialog result can either
        // re-request or open settings.
        builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onPermissionDialogResult(isPermanentlyDenied, type, dialog, which));

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Handles the result from the permission dialog.
     */
    private void onPermissionDialogResult(boolean isPermanentlyDenied, int type, DialogInterface dialog, int which) {
        dialog.dismiss();

        // A permanent denial cannot be asked again in-app, so the system details screen for this
        // package is opened instead.
        if (isPermanentlyDenied) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            // The result comes back to onSettingsResult, which checks the first storage permission
            // again.
            settingsLauncher.launch(intent);
            dialog.dismiss();
        } else {
            // A denial that is not permanent simply repeats the Dexter request with the same type.
            checkPermissions(type);
        }
    }

    /**
     * Turns off mask touch and the cursor, and hides the circle, dot and stroke paints by setting
     * their alpha to 0. Erase mode and the capture step change these flags and paints again.
     */
    private void resetMaskState() {
        if (maskView != null) {
            maskView.touchEnabled = false;
            maskView.showCursor = false;

            maskView.circlePaint.setAlpha(0);
            maskView.dotPaint.setAlpha(0);
            // The stroke paint is hidden as well, so no brush path is drawn until a tool makes it
            // visible again.
            maskView.strokePaint.setAlpha(0);

            maskView.invalidate();
        }
    }

    // Load the rewarded ad if not loaded yet
    private void loadRewardedAd() {
        // The callback is built on every call but only attached to an ad that actually loads.
        FullScreenContentCallback adCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared so that the next onResume loads a new ad.
                rewardedAd = null;

                // After a suit unlock the pending index is cleared; the reward listener has
                // already run by the time the ad is dismissed.
                if (pendingRewardIndex != -1) {
                    pendingRewardIndex = -1;
                } else {
                    String checkReward = sharedPreferences.getString(AppConstants.REWARD_PREFS_KEY, "");

                    // Any stored reward value containing "true" runs the auto-erase command.
                    if (checkReward != null && !checkReward.equalsIgnoreCase("") && checkReward.contains("true")) {
                        handleMenuClick(1, AppConstants.BOTTOM_MENU);
                    }
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        };

        // Only loads while no ad is held, so repeated resumes do not start overlapping loads.
        if (rewardedAd == null) {
            RewardedAd.load(WwjFirstActivity.this, getString(R.string.reward_ad_id),
                    AppUtils.getAdRequest(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            rewardedAd = ad;
                            // The dismissal callback is attached as soon as the ad loads, before
                            // it can be shown.
                            rewardedAd.setFullScreenContentCallback(adCallback);
                        }
                    });
        }
    }

    // Load the interstitial ad if not loaded yet
    private void loadInterstitialAd() {
        // A new load starts only while the field is null, which the ad callbacks ensure after each
        // show.
        if (interstitialAd == null) {
            InterstitialAd.load(WwjFirstActivity.this, getString(R.string.interstitial_id), AppUtils.getAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    // Load failures are not handled, so the field stays null until a later call
                    // loads an ad.
                    interstitialAd = ad;
                }
            });
        }
    }
}
