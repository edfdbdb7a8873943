/*
 * Hosts the photo editor where the user lays stickers, emojis and text over a picture, then opens
 * a tool screen or saves the result. Every save goes through startAction, which records a
 * pendingAction string and asks Dexter for storage and camera access. Once access is granted, the
 * editor view is captured and written either to the single working file in the image directory or
 * to a timestamped file in the image folder. saveBitmap then reads the same pendingAction to
 * choose the next step, so pendingAction must be set before each permission request. Tool screens
 * report back through the listener interfaces, and each result replaces the base image, drops
 * every layer and rewrites the working file under "filterApplied".
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.EditorCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.CancelListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ArtResultListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.EmojiListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ToolListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.BitmapCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.DialogListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ItemListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.RecyclerTouchListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.EditorHelper;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.EditorActionListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.TextEditorDialog;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.ItemType;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.EditorView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.ButtonAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.HeaderButtonAdapter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.StickerDialog;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.LayoutConfig;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.LayerFactory;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.TextArtView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.ClipArtView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ButtonModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The nine interfaces make this activity the callback target for the sticker sheet, the editor
 * helper and the tool screens, all wired up in onCreate by passing this.
 */
public class WwjFinalActivity extends AppCompatActivity implements ToolListener,
        ArtResultListener,
        EditorActionListener,
        EmojiListener,
        DialogListener,
        CancelListener,
        ItemListener,
        EditorCallback,
        BitmapCallback {

    /**
     * The "Yes" handlers of the sticker prompt set this to the working file decoded from disk, and
     * a successful "filterApplied" save sets it to null; within this class it is only ever
     * written, never read.
     */
    public static Bitmap finalBitmap;
    /**
     * Holds the picture decoded in onCreate; the reset button (header position 4) puts it back as
     * the base image, dropping every edit made since the screen opened. Because it is static, it
     * stays set after this activity instance goes away until something replaces it.
     */
    public static Bitmap originalBitmap = null;
    /**
     * setupHeaderMenu rebuilds this list on every refreshMenus; clearing it first keeps the six
     * buttons from piling up across repeated calls.
     */
    private final List<ButtonModel> headerButtons = new ArrayList<>();
    /**
     * Has the same lifecycle as the header list, holding the five bottom buttons that
     * setupBottomMenu rebuilds.
     */
    private final List<ButtonModel> bottomButtons = new ArrayList<>();
    /**
     * Null while no ad is loaded. openActivityWithAd then navigates directly, and
     * loadInterstitialAd only requests a new ad while this is null.
     */
    public InterstitialAd interstitialAd;
    public static ArrayList<Uri> selectedImageUris = new ArrayList<>();
    /**
     * openMosaic appends the working file path here before each mosaic launch; this class removes
     * no entries, so two launches leave the same path listed twice.
     */
    public static ArrayList<String> selectedImagePaths = new ArrayList<>();
    private View mainView;
    private AppUtils appUtils;
    private RecyclerView headerRecyclerView;
    private RecyclerView bottomRecyclerView;
    private ButtonAdapter bottomAdapter;
    private HeaderButtonAdapter headerAdapter;
    /**
     * Built in onCreate. Its addedViews list tracks the current layers, and its size decides
     * whether the tool buttons ask about stickers before opening.
     */
    private EditorHelper editorHelper;
    private EditorView editorView;
    private StickerDialog stickerDialog;
    /**
     * Sized from the measured editor view in initLayoutConfig. Every ClipArtView and TextArtView
     * is constructed with it, so it has to exist before the first layer is added.
     */
    private LayoutConfig layoutConfig;
    /**
     * Shared by clip and text layers and pre-incremented, so the first layer gets id 1, the next
     * id 2, and so on. The removal listeners find a layer in addedViews by this id.
     */
    private int nextViewId = 0;
    /**
     * Kept so clearSelections can reset every layer's selection border; the removal listeners
     * update addedViews but not these two lists.
     */
    private final ArrayList<ClipArtView> clipArts = new ArrayList<>();
    private final ArrayList<TextArtView> textArts = new ArrayList<>();
    /**
     * Empty until the first startAction. The permission callback reads it to choose the target
     * file, saveBitmap reads it to choose the follow-up step, and onPermissionResult replays it
     * after the settings screen.
     */
    private String pendingAction = "";
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Returning from the app settings screen lands in onPermissionResult
     * whatever the result code is.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onPermissionResult(result));

    /**
     * Requests write, read and camera access together. The listener below performs the whole save,
     * so the capture happens only after this asynchronous check reports back.
     */
    private void requestStoragePermissions() {
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Ends the wait that the save button started.
                        appUtils.hideLoading();
                        // A NullPointerException or OutOfMemoryError from the capture or the write
                        // is caught here and only logged, so that kind of failure shows the user
                        // no message.
                        try {
                            if (report.areAllPermissionsGranted()) {
                                // Each of the eight named actions below writes the one working
                                // file, getImageDirectory() + IMAGE_FILE_NAME + ".png", replacing
                                // its previous content. Any other action, such as "save", gets a
                                // new file in the image folder instead.
                                String path = appUtils.getImageDirectory();
                                File image;
                                if (pendingAction.equalsIgnoreCase("filter")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("focus")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("texture")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("wwjTexture")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("magicBrush")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("toon")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("reset")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else if (pendingAction.equalsIgnoreCase("filterApplied")) {
                                    image = new File(path + AppConstants.IMAGE_FILE_NAME + ".png");
                                } else {
                                    path = appUtils.getImageFolder();
                                    // The name uses whole seconds: 12,345,678 ms divided by 1000
                                    // gives 12345, so the file is "WWJS_12345.png". Two saves
                                    // within the same second get the same name, and the later
                                    // write replaces the earlier one.
                                    image = new File(path + "WWJS_" + System.currentTimeMillis() / 1000 + ".png");
                                }
                                try {
                                    // createNewFile returns false for an existing file, which is
                                    // ignored because the stream in saveBitmap overwrites it. A
                                    // missing parent directory throws IOException and shows the
                                    // saving-failed message.
                                    image.createNewFile();
                                    // Write access is checked again on its own; without it the
                                    // method returns without writing anything or showing a
                                    // message.
                                    if (ContextCompat.checkSelfPermission(WwjFinalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    // Captures the editor view as one bitmap, so the stickers and
                                    // text layers on screen are baked into the saved image.
                                    Bitmap bm = AppUtils.getBitmapFromView(editorView);
                                    saveBitmap(bm, image.getAbsolutePath());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    appUtils.showSnackbar(mainView, getString(R.string.image_saving_failed));
                                }
                            } else if (!report.isAnyPermissionPermanentlyDenied())
                                showPermissionDialog(false);
                            // For a permanent denial, Grant opens the app's settings screen
                            // instead, because the system prompt is no longer offered.
                            if (report.isAnyPermissionPermanentlyDenied())
                                showPermissionDialog(true);
                        } catch (NullPointerException | OutOfMemoryError npe) {
                            npe.printStackTrace();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Continues straight to the system prompt without showing a rationale of
                        // the app's own first.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Text layers start from empty layer data; addTextArt then applies the text, color and
     * typeface through setTextArt.
     */
    private void addNewText(String s, int color, Typeface typeface) {
        addTextArt(LayerFactory.createTextLayer(""), s, color, typeface);
    }

    /**
     * "Yes" on the stickers prompt: the working file (the picture without the layers) is reloaded
     * into finalBitmap, and the composite with stickers is saved before the neon screen opens. A
     * failed decode keeps the earlier finalBitmap.
     */
    private void onFilterConfirmed(DialogInterface dialog, int which) {
        String path = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
        String imgPath = new File(path).getPath();
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            if (bitmap != null) {
                finalBitmap = bitmap;
            }
        }
        // The working file is then overwritten with the composite, and the "filter" branch of
        // saveBitmap opens the neon brush screen through openActivityWithAd.
        startAction("filter");
    }

    /**
     * "No" skips the save, so the neon screen opens while the working file still holds the last
     * saved image, without any layers added since that save.
     */
    private void onNeonNoClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        openActivityWithAd(NeonBrushActivity.class.getName());
    }

    /**
     * Uses the action "save", which falls to the else branches: a timestamped file in the image
     * folder and the saved-successfully message.
     */
    private void onSaveRequested() {
        startAction("save");
    }

    /**
     * Called from a Handler on the main looper, so runOnUiThread runs the save immediately rather
     * than queueing it again.
     */
    private void runSaveOnUiThread() {
        runOnUiThread(() -> onSaveRequested());
    }

    /**
     * Reloads the working file the same way as onFilterConfirmed; the "focus" save then opens
     * WwjBlurActivity.
     */
    private void onFocusYes(DialogInterface dialog, int which) {
        String path = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
        String imgPath = new File(path).getPath();
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            if (bitmap != null) {
                finalBitmap = bitmap;
            }
        }
        startAction("focus");
    }

    /**
     * Opens the blur screen without saving, so the current layers are not written into the working
     * file.
     */
    private void onBlurNo(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(WwjFinalActivity.this, WwjBlurActivity.class));
    }

    /**
     * Reloads the working file the same way; the "magicBrush" save then opens
     * WwjMagicBrushActivity.
     */
    private void onMagicYes(DialogInterface dialog, int which) {
        String path = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
        String imgPath = new File(path).getPath();
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            if (bitmap != null) {
                finalBitmap = bitmap;
            }
        }
        startAction("magicBrush");
    }

    /**
     * Opens the magic brush screen without saving the current layers.
     */
    private void onMagicNo(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(WwjFinalActivity.this, WwjMagicBrushActivity.class));
    }

    /**
     * Reloads the working file the same way; the "toon" save then opens WwjArtActivity, the
     * cartoon button's screen (header position 3).
     */
    private void onToonYes(DialogInterface dialog, int which) {
        String path = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
        String imgPath = new File(path).getPath();
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            if (bitmap != null) {
                finalBitmap = bitmap;
            }
        }
        startAction("toon");
    }

    /**
     * Opens the cartoon screen without saving the current layers.
     */
    private void onArtNo(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(WwjFinalActivity.this, WwjArtActivity.class));
    }

    /**
     * Reached from the mosaic button (header position 2). The "texture" save ends in openMosaic,
     * not in the texture screen.
     */
    private void onTextureYes(DialogInterface dialog, int which) {
        String path = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
        String imgPath = new File(path).getPath();
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            if (bitmap != null) {
                finalBitmap = bitmap;
            }
        }
        startAction("texture");
    }

    /**
     * Decodes the working file path directly, without the getPath and empty check; the
     * "wwjTexture" save then opens WwjTextureActivity (header position 5).
     */
    private void onWwjTextureYes(DialogInterface dialog, int which) {
        Bitmap bitmap = BitmapFactory.decodeFile(appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png");
        if (bitmap != null) {
            finalBitmap = bitmap;
        }
        startAction("wwjTexture");
    }

    /**
     * Opens the mosaic screen without saving; openMosaic still queues the working file path.
     */
    private void onMosaicNo(DialogInterface dialog, int which) {
        dialog.dismiss();
        openMosaic();
    }

    /**
     * Checks only STORAGE_PERMISSIONS[0]. When that is granted, startAction repeats the stored
     * action, which asks Dexter again and performs the save once everything is granted; otherwise
     * nothing happens.
     */
    private void onPermissionResult(ActivityResult result) {
        if (ContextCompat.checkSelfPermission(this,
                AppConstants.STORAGE_PERMISSIONS[0]
        ) == PackageManager.PERMISSION_GRANTED) {
            startAction(pendingAction);
        }
    }

    /**
     * Posted from onCreate so the view has been laid out first, since getWidth and getHeight
     * return 0 before layout. The same width and height fill both arrays.
     */
    private void initLayoutConfig() {
        layoutConfig = LayoutConfig.create(this, new int[]{editorView.getWidth(), editorView.getHeight()}, new int[]{editorView.getWidth(), editorView.getHeight()});
    }

    /**
     * flag is true after a permanent denial, so the settings screen opens through settingsLauncher
     * and its return can replay the action. flag false asks for the permissions again in place.
     */
    private void onSettingsDialogClick(boolean flag, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (flag) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            settingsLauncher.launch(intent);
            appUtils.showToast(getString(R.string.go_to_setting_grant_location_permission));
        } else requestStoragePermissions();
    }

    /**
     * Creates the sticker layer, gives it the next id and registers it with the editor helper and
     * addedViews. An IllegalArgumentException or OutOfMemoryError while building the layer is
     * logged, and the sticker is skipped.
     */
    private void addClipArt(LayerFactory.ImageLayerData layerData, Bitmap bitmap) {
        try {
            ClipArtView clipArtView = new ClipArtView(WwjFinalActivity.this, layoutConfig);
            clipArtView.init(layerData, bitmap, AppConstants.DEFAULT_LAYER_NAME, "");
            clipArtView.setId(++nextViewId);
            clipArts.add(clipArtView);
            editorHelper.addItem(clipArtView, ItemType.IMAGE);
            editorHelper.addedViews.add(clipArtView);
            clipArtView.setOnClipArtListener(new ClipArtView.ClipArtActionListener() {
                @Override
                public void onClipArtRemoved(View view) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    // Removes the entry whose id matches the removed view. Ids from nextViewId are
                    // distinct, so the loop meets a single match. Once addedViews drops to zero,
                    // the tool buttons open without the sticker prompt.
                    if (editorHelper.addedViews.size() > 0) {
                        for (int i = 0; i < editorHelper.addedViews.size(); i++) {
                            if (editorHelper.addedViews.get(i).getId() == view.getId()) {
                                editorHelper.addedViews.remove(i);
                            }
                        }
                    }
                }

                @Override
                public void onClipArtSelected(View view) {
                }
            });
            // A tap raises this layer above its siblings, changing which layer draws on top.
            clipArtView.setOnClickListener(v -> clipArtView.bringToFront());
        } catch (IllegalArgumentException | OutOfMemoryError ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Registers a text layer the same way addClipArt registers a sticker, but without the
     * surrounding try.
     */
    private void addTextArt(LayerFactory.TextLayerData layerData, String text, int color, Typeface typeface) {
        TextArtView textArtView = new TextArtView(WwjFinalActivity.this, layoutConfig);
        textArtView.setTextArt(layerData, text, color, typeface, 1);
        textArtView.setId(++nextViewId);
        textArts.add(textArtView);
        editorHelper.addItem(textArtView, ItemType.IMAGE);
        editorHelper.addedViews.add(textArtView);
        textArtView.setOnTextArtListener(new TextArtView.TextArtActionListener() {
            @Override
            public void onTextArtEdit(View view, String text, int color, Typeface typeface) {
                // Editing reopens the text dialog with the layer's current text, color and
                // typeface. Done updates this same view in place, so it keeps its id and its entry
                // in addedViews.
                TextEditorDialog.show(WwjFinalActivity.this, text, color, typeface)
                        .setOnDoneListener((text1, color1, typeface1) -> {
                            try {
                                textArtView.updateText(text1, color1, typeface1, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
            }

            @Override
            public void onTextArtRemoved(View view) {
                // Only addedViews is updated here; unlike the clip-art listener, this one does not
                // detach the view from its parent.
                if (editorHelper.addedViews.size() > 0) {
                    for (int i = 0; i < editorHelper.addedViews.size(); i++) {
                        if (editorHelper.addedViews.get(i).getId() == view.getId()) {
                            editorHelper.addedViews.remove(i);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancel only dismisses the dialog and leaves pendingAction set; the action runs again only
     * through a later startAction or the return from the settings screen.
     */
    private void showPermissionDialog(boolean flag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));
        builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onSettingsDialogClick(flag, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Turns off the selection state and borders on every layer before a menu action runs, so a
     * following capture does not include them.
     */
    private void clearSelections() {
        if (clipArts != null && clipArts.size() > 0) {
            for (int i = 0; i < clipArts.size(); i++) {
                if (clipArts.get(i) != null) {
                    clipArts.get(i).isSelected = false;
                    clipArts.get(i).removeBorder();
                }
            }
        }
        if (textArts != null && textArts.size() > 0) {
            for (int i = 0; i < textArts.size(); i++) {
                if (textArts.get(i) != null) {
                    textArts.get(i).isSelected = false;
                    textArts.get(i).hideBorder();
                }
            }
        }
        if (editorHelper != null) {
            // Every view returned by getAllViews must contain R.id.fl_border and R.id.iv_close,
            // because both are used without a null check.
            ArrayList<View> views = editorHelper.getAllViews();
            if (views != null && views.size() > 0) {
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    FrameLayout border = view.findViewById(R.id.fl_border);
                    ImageView ivClose = view.findViewById(R.id.iv_close);
                    ivClose.setVisibility(View.INVISIBLE);
                    border.setBackgroundResource(0);
                }
            }
        }
    }

    /**
     * Only the success callback is overridden. After a failed load, interstitialAd stays null and
     * openActivityWithAd navigates without an ad.
     */
    private void loadInterstitialAd() {
        if (interstitialAd == null) {
            InterstitialAd.load(this, getString(R.string.interstitial_id), AppUtils.getAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    interstitialAd = ad;
                }

            });
        }
    }

    /**
     * The selected positions are static on the adapter classes, and -1 clears both highlights
     * before the menus are rebuilt. onCreate calls this only after both recycler views have been
     * found.
     */
    private void refreshMenus() {
        HeaderButtonAdapter.setSelectedPosition(-1);
        ButtonAdapter.setSelectedPosition(-1);
        setupHeaderMenu();
        setupBottomMenu();
    }

    // Remembers the action and saves the current image once the permissions are granted.
    private void startAction(String action) {
        // Must be set before the request, because the asynchronous permission callback and
        // saveBitmap after it read this field rather than a parameter.
        pendingAction = action;
        requestStoragePermissions();
    }

    /**
     * Bottom positions 0 sticker, 1 text, 2 doodle (neon brush), 3 save and 4 folder match the
     * branches in handleMenuClick; five grid columns keep them on one row.
     */
    private void setupBottomMenu() {
        if (bottomButtons.size() > 0) {
            bottomButtons.clear();
        }
        bottomButtons.add(new ButtonModel(getString(R.string.sticker), "", R.drawable.sticker_btn));
        bottomButtons.add(new ButtonModel(getString(R.string.text), "", R.drawable.ic_text));
        bottomButtons.add(new ButtonModel(getString(R.string.doodle), "", R.drawable.ic_brush));
        bottomButtons.add(new ButtonModel(getString(R.string.save), "", R.drawable.save_btn));
        bottomButtons.add(new ButtonModel(getString(R.string.folder), "", R.drawable.folder_btn));
        bottomAdapter = new ButtonAdapter(this, bottomButtons);
        bottomRecyclerView.setAdapter(bottomAdapter);
        bottomRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        RecyclerTouchListener.replaceItemListener(bottomRecyclerView, new RecyclerTouchListener(this, bottomRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A bottom selection clears the header highlight. Both adapters are refreshed
                // because the selection is stored statically.
                HeaderButtonAdapter.setSelectedPosition(-1);
                ButtonAdapter.setSelectedPosition(position);
                headerAdapter.notifyDataSetChanged();
                bottomAdapter.notifyDataSetChanged();
                handleMenuClick(position, AppConstants.BOTTOM_MENU);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * clearSelections runs first, so layer borders are off before any save. When layers are
     * present, each header tool button asks whether to keep the stickers: Yes reloads finalBitmap
     * and saves the composite before the tool opens, and No opens the tool directly. Any exception
     * in the branches is logged, and the click has no further effect.
     */
    private void handleMenuClick(int position, String menuType) {
        try {
            clearSelections();
            Intent i;
            AlertDialog alert;
            if (menuType.equalsIgnoreCase(AppConstants.HEADER_MENU)) {
                if (position == 0) {
                    // A size above zero means at least one sticker or text layer is on the image.
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onFocusYes(dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onBlurNo(dialog, which));
                        alert = builder.create();
                        alert.show();
                    } else {
                        i = new Intent(WwjFinalActivity.this, WwjBlurActivity.class);
                        startActivity(i);
                    }
                } else if (position == 1) {
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onMagicYes(dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onMagicNo(dialog, which));
                        alert = builder.create();
                        alert.show();
                    } else {
                        i = new Intent(WwjFinalActivity.this, WwjMagicBrushActivity.class);
                        startActivity(i);
                    }

                } else if (position == 2) {
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onTextureYes(dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onMosaicNo(dialog, which));
                        alert = builder.create();
                        alert.show();
                    } else {
                        openMosaic();
                    }
                } else if (position == 3) {
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onToonYes(dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onArtNo(dialog, which));
                        alert = builder.create();
                        alert.show();
                    } else {
                        i = new Intent(WwjFinalActivity.this, WwjArtActivity.class);
                        startActivity(i);
                    }

                } else if (position == 4) {
                    // Reset drops every layer, restores originalBitmap as the base and rewrites
                    // the working file with it; the "reset" save then shows the reset message.
                    try {
                        editorHelper.clearAll();
                        editorView.getSource().setImageBitmap(originalBitmap);
                        startAction("reset");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position == 5) {
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onWwjTextureYes(dialog, which));
                        // The No button here opens the texture screen directly.
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> startActivity(new Intent(WwjFinalActivity.this, WwjTextureActivity.class)));
                        alert = builder.create();
                        alert.show();
                    } else {
                        startActivity(new Intent(WwjFinalActivity.this, WwjTextureActivity.class));
                    }
                }
            } else if (menuType.equalsIgnoreCase(AppConstants.BOTTOM_MENU)) {
                if (position == 0) {
                    // Shows the sticker sheet; its results come back to this activity through the
                    // listeners set in onCreate.
                    showStickerDialog();
                } else if (position == 1) {
                    // The dialog's Done callback adds a new text layer through addNewText.
                    TextEditorDialog.create(WwjFinalActivity.this).setOnDoneListener((text, color, typeface) -> addNewText(text, color, typeface));
                } else if (position == 2) {
                    // Doodle uses the same sticker prompt; its "filter" action leads to the neon
                    // brush screen.
                    if (editorHelper.addedViews.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WwjFinalActivity.this);
                        builder.setMessage(getString(R.string.sticker_added_on_image));
                        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onFilterConfirmed(dialog, which));
                        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> onNeonNoClick(dialog, which));
                        alert = builder.create();
                        alert.show();
                    } else {
                        openActivityWithAd(NeonBrushActivity.class.getName());
                    }
                } else if (position == 3) {
                    // The loading indicator shows first, and the save is posted 100 ms later on
                    // the main looper. This returns control so the indicator can be drawn before
                    // the capture; the permission callback hides it.
                    appUtils.showLoading(getString(R.string.please_wait));
                    new Handler(Looper.getMainLooper()).postDelayed(() -> runSaveOnUiThread(), 100);
                } else if (position == 4) {
                    // Opens WwjFolderActivity, behind an interstitial when one is loaded.
                    openActivityWithAd(WwjFolderActivity.class.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStickerDialog() {
        // isAdded keeps the same fragment instance from being shown twice, so a tap while the
        // sheet is already up is ignored.
        if (stickerDialog != null && !stickerDialog.isAdded()) {
            stickerDialog.show(getSupportFragmentManager(), stickerDialog.getTag());
        }
    }

    /**
     * The order here fixes the header positions used in handleMenuClick: 0 focus, 1 magic brush, 2
     * mosaic, 3 cartoon, 4 reset, 5 texture.
     */
    private void setupHeaderMenu() {
        if (headerButtons.size() > 0) {
            headerButtons.clear();
        }
        headerButtons.add(new ButtonModel(getString(R.string.focus), "", R.drawable.ic_focus));
        headerButtons.add(new ButtonModel(getString(R.string.magic_brush), "", R.drawable.ic_paint));
        headerButtons.add(new ButtonModel(getString(R.string.mosaic), "", R.drawable.ic_mosaic));
        headerButtons.add(new ButtonModel(getString(R.string.cartoon), "", R.drawable.ic_cartoon));
        headerButtons.add(new ButtonModel(getString(R.string.reset), "", R.drawable.ic_refresh));
        headerButtons.add(new ButtonModel(getString(R.string.texture), "", R.drawable.ic_texture));
        headerAdapter = new HeaderButtonAdapter(this, headerButtons);
        headerRecyclerView.setAdapter(headerAdapter);
        // Six grid columns keep the six header buttons on one row.
        headerRecyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        RecyclerTouchListener.replaceItemListener(headerRecyclerView, new RecyclerTouchListener(this, headerRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A header selection clears the bottom highlight, mirroring the bottom menu's
                // handler.
                HeaderButtonAdapter.setSelectedPosition(position);
                ButtonAdapter.setSelectedPosition(-1);
                headerAdapter.notifyDataSetChanged();
                bottomAdapter.notifyDataSetChanged();
                handleMenuClick(position, AppConstants.HEADER_MENU);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Takes a class name rather than a Class, so the same path serves the ad callback. If an ad is
     * loaded, navigation starts only from the callbacks below, after the ad or its failure to show.
     */
    private void openActivityWithAd(String activityName) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // A shown interstitial is not reused: the field is cleared and a new ad is
                    // requested before navigating.
                    interstitialAd = null;
                    loadInterstitialAd();
                    startActivityByName(activityName);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failure to show takes the same path as a dismissal, so the user still
                    // reaches the target screen.
                    onAdDismissedFullScreenContent();
                }
            });
            interstitialAd.show(this);
        } else {
            startActivityByName(activityName);
        }

    }

    /**
     * Resolves the class name with Class.forName; an unknown name is logged, and no screen opens.
     */
    private void startActivityByName(String activityName) {
        try {
            Class<?> activityClass = Class.forName(activityName);
            startActivity(new Intent(WwjFinalActivity.this, activityClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The working file path is appended to selectedImagePaths before MosaicActivity starts.
     */
    private void openMosaic() {
        String path = appUtils.getImageDirectory();
        File image = new File(path, AppConstants.IMAGE_FILE_NAME + ".png");
        selectedImagePaths.add(image.getAbsolutePath());
        startActivity(new Intent(WwjFinalActivity.this, MosaicActivity.class));
    }

    /**
     * Result callbacks from the tool screens replace the base image and drop all layers. They then
     * save to the working file under "filterApplied", which clears finalBitmap on success.
     */
    @Override
    public void onFilterApplied(Bitmap bitmap) {
        // editorHelper is built in onCreate; a callback that arrives without it does nothing.
        if (editorHelper != null) {
            editorHelper.clearAll();
            editorView.getSource().setImageBitmap(bitmap);
            startAction("filterApplied");
        }
    }

    @Override
    public void onFocusApplied(Bitmap bitmap) {
        if (editorHelper != null) {
            editorHelper.clearAll();
            editorView.getSource().setImageBitmap(bitmap);
            startAction("filterApplied");
        }
    }

    @Override
    public void onToolChanged(int i) {

    }

    @Override
    public void onItemTouched(ItemType itemType, int id) {

    }

    @Override
    public void onItemDeselected(ItemType itemType) {

    }

    @Override
    public void onEditorReady() {
        refreshMenus();
    }

    @Override
    public void onImageSaved(Bitmap bitmap) {
        onBitmapReady(bitmap);
    }

    @Override
    public void onArtApplied(Bitmap bitmap) {
        onBitmapReady(bitmap);
    }

    /** An emoji becomes a text layer. */
    @Override
    public void onEmojiSelected(String emoji) {
        // Menus are reset first, so no button stays highlighted after the sheet closes; the emoji
        // text starts black in the default typeface.
        refreshMenus();
        addNewText(emoji, Color.BLACK, Typeface.DEFAULT);
    }

    @Override
    public void onDialogCancelled() {
        refreshMenus();
    }

    @Override
    public void onMagicApplied(Bitmap bitmap) {
        if (editorHelper != null) {
            editorHelper.clearAll();
            editorView.getSource().setImageBitmap(bitmap);
            startAction("filterApplied");
        }
    }

    @Override
    public void onTextureApplied(Bitmap bitmap) {
        if (editorHelper != null) {
            editorHelper.clearAll();
            editorView.getSource().setImageBitmap(bitmap);
            startAction("filterApplied");
        }
    }

    @Override
    public void onItemClicked(ItemType itemType) {

    }

    @Override
    public void onStickerSelected(int resId) {
        refreshMenus();
        // Decodes the sticker drawable and wraps it in a new image layer. A decode failure of
        // these two types is logged, and nothing is added.
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            LayerFactory.ImageLayerData layerData = LayerFactory.createImageLayer("");
            addClipArt(layerData, bitmap);
        } catch (IllegalArgumentException | OutOfMemoryError ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Needs the image whose path WwjFirstActivity sends as "editedFile". A missing or undecodable
     * file shows an invalid-image message and finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_final);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Final Activity");
        // Requests the interstitial early, so one may be ready by the first neon or folder
        // navigation.
        loadInterstitialAd();
        mainView = findViewById(android.R.id.content);
        headerRecyclerView = findViewById(R.id.rv_header);
        bottomRecyclerView = findViewById(R.id.rv_bottom);
        editorView = findViewById(R.id.photoEditorView);
        // One sheet instance serves every sticker tap; onDestroy clears its listeners.
        stickerDialog = new StickerDialog();
        stickerDialog.setEmojiListener(this);
        stickerDialog.setCancelListener(this);
        stickerDialog.setStickerListener(this);
        // Registers this activity as the result listener of the editing screens.
        WwjBlurActivity blurActivity = new WwjBlurActivity();
        // These instances are used only for their setter calls. The texture screen takes its
        // callback through the static editorCallback field instead.
        MosaicActivity mosaicActivity = new MosaicActivity();
        mosaicActivity.setResultListener(this);
        WwjMagicBrushActivity magicActivity = new WwjMagicBrushActivity();
        magicActivity.setMagicBrushListener(this);
        WwjArtActivity artActivity = new WwjArtActivity();
        artActivity.setArtListener(this);
        NeonBrushActivity neonBrushActivity = new NeonBrushActivity();
        neonBrushActivity.setEditorListener(this);
        WwjTextureActivity.editorCallback = this;
        blurActivity.setBlurListener(this);
        // Zoom is enabled on the editor. Its photo-editor listener is attached only after the
        // picture decodes below.
        editorHelper = new EditorHelper.Builder(this, editorView).setZoom(true).build();
        // layoutConfig is filled after the first layout pass; refreshMenus next needs only the
        // recycler views.
        editorView.post(() -> initLayoutConfig());
        refreshMenus();
        // new File(path) throws NullPointerException when the "editedFile" extra is missing, so
        // callers must send it; only an empty string reaches the else branch.
        String path = getIntent().getStringExtra("editedFile");
        String imgPath = new File(path).getPath();
        String errorMessage;
        if (!imgPath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imgPath);
            } catch (Exception | OutOfMemoryError e1) {
                e1.printStackTrace();
            }
            if (bitmap != null) {
                originalBitmap = bitmap;
                editorView.getSource().setImageBitmap(bitmap);
                editorHelper.setOnPhotoEditorListener(this);
                // The working file starts as the opened picture, so the tools can open it.
                pendingAction = "filterApplied";
                // This write calls saveBitmap directly, without the permission flow; the
                // "filterApplied" branch then only clears finalBitmap.
                saveBitmap(bitmap, appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png");
            } else {
                errorMessage = getString(R.string.image_invalid);
                if (mainView != null) {
                    appUtils.showSnackbar(mainView, errorMessage);
                } else {
                    appUtils.showToast(errorMessage);
                }
                // Ends the screen after the message, since there is no picture to edit.
                finish();
            }
        } else {
            errorMessage = getString(R.string.image_invalid);
            if (mainView != null) {
                appUtils.showSnackbar(mainView, errorMessage);
            } else {
                appUtils.showToast(errorMessage);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismisses the sheet only if it is showing and not already being removed.
            if (stickerDialog != null) {
                if (stickerDialog.getDialog() != null) {
                    if (stickerDialog.getDialog().isShowing() && !stickerDialog.isRemoving()) {
                        stickerDialog.dismiss();
                    }
                }
                // The sheet's listeners are static; dropping them lets this screen be freed.
                stickerDialog.setEmojiListener(null);
                stickerDialog.setCancelListener(null);
                stickerDialog.setStickerListener(null);
            }
            // clearCache runs inside the same try, so an exception above skips it.
            appUtils.clearCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so returning from a tool screen shows both menus unselected.
        refreshMenus();
        super.onResume();
    }

    /**
     * Writes the capture, then runs the step queued in pendingAction. Tool actions move on to
     * their screen, reset and save show a confirmation, and "filterApplied" only clears
     * finalBitmap.
     */
    public void saveBitmap(Bitmap bitmap, String absolutePath) {
        File imageFile = new File(absolutePath);
        // try-with-resources closes the stream on every path, including the failure branch below.
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality value 90 has no effect. A failed write (a full disk)
            // makes compress return false and goes to the failure messages below.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) throw new IOException("PNG not written");
            // After a good write, the cache is cleared and the menus are reset before
            // pendingAction picks the follow-up step.
            appUtils.clearCache();
            refreshMenus();
            // The tool actions "filter", "focus", "texture", "wwjTexture", "magicBrush" and "toon"
            // each open their screen here: "filter" goes through the ad path, and "texture" opens
            // the mosaic screen.
            if (pendingAction.equalsIgnoreCase("filter")) {
                openActivityWithAd(NeonBrushActivity.class.getName());
            } else if (pendingAction.equalsIgnoreCase("focus")) {
                Intent i = new Intent(WwjFinalActivity.this, WwjBlurActivity.class);
                startActivity(i);
            } else if (pendingAction.equalsIgnoreCase("texture")) {
                openMosaic();
            } else if (pendingAction.equalsIgnoreCase("wwjTexture")) {
                startActivity(new Intent(WwjFinalActivity.this, WwjTextureActivity.class));
            } else if (pendingAction.equalsIgnoreCase("magicBrush")) {
                Intent i = new Intent(WwjFinalActivity.this, WwjMagicBrushActivity.class);
                startActivity(i);
            } else if (pendingAction.equalsIgnoreCase("toon")) {
                Intent i = new Intent(WwjFinalActivity.this, WwjArtActivity.class);
                startActivity(i);
            } else if (pendingAction.equalsIgnoreCase("reset")) {
                appUtils.showSnackbar(mainView, getString(R.string.image_reset_successfully));
            } else if (pendingAction.equalsIgnoreCase("filterApplied")) {
                // A tool result or the write from onCreate shows no message; only finalBitmap is
                // cleared.
                finalBitmap = null;
            } else {
                // Any other action, "save" included, reports success.
                appUtils.showSnackbar(mainView, getString(R.string.image_saved_successfully));
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.clearCache();
            refreshMenus();
            if (pendingAction.equalsIgnoreCase("filter")) {
                appUtils.showSnackbar(mainView, getString(R.string.something_went_wrong));
            } else if (pendingAction.equalsIgnoreCase("reset")) {
                refreshMenus();
                appUtils.showSnackbar(mainView, getString(R.string.something_went_wrong));
            } else if (pendingAction.equalsIgnoreCase("filterApplied")) {
                appUtils.showSnackbar(mainView, getString(R.string.something_went_wrong));
            } else {
                appUtils.showSnackbar(mainView, getString(R.string.image_saving_failed));
            }
        }

    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Null results are ignored. Otherwise the bitmap becomes the new base with all layers
        // dropped, and the working file is rewritten under "filterApplied".
        if (editorHelper != null && bitmap != null) {
            editorHelper.clearAll();
            editorView.getSource().setImageBitmap(bitmap);
            startAction("filterApplied");
        }
    }

}
