/*
 * Loads the shared working PNG from the app's image directory into a PhotoEditorView with brush
 * drawing switched on, and lets the user undo, redo, pick a brush color and set brush size and
 * opacity. On save, the view is captured to a bitmap on the main thread. An Observable then runs a
 * NeonBrushApplier map on the io scheduler and delivers its result on the main thread to an
 * observer that hides the loading dialog, notifies the static editorListener and finishes. The
 * brush panel is hidden while a touch on the drawing is in progress.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ItemListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Shows the final editor's working picture in a PhotoEditorView so the user can paint on it with
 * a brush. Save captures the view, writes it as a PNG, passes the bitmap to the static
 * editorListener and closes the screen.
 */
public class NeonBrushActivity extends AppCompatActivity implements View.OnClickListener, OnPhotoEditorListener, SeekBar.OnSeekBarChangeListener {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private PhotoEditor photoEditor;
    private AppUtils utils;
    private LinearLayout seekBarLayout;
    /**
     * Decoded working picture. It stays null when the file cannot be decoded, and loadImage only
     * hands it to the view when it is non-null.
     */
    private Bitmap bitmap;
    private PhotoEditorView photoEditorView;
    private AdView adView;
    /**
     * Last color confirmed in the picker, used as the picker's starting color next time. Its
     * initial red matches the color initViews gives the editor.
     */
    private int brushColor = Color.RED;

    /**
     * Static, so one listener is shared by every instance of this screen and kept after it closes.
     * When it is null, a save just closes the screen.
     */
    public static ItemListener editorListener;

    /**
     * Rebuilds the image path by stripping the directory and extension from the File path, then
     * joining directory, base name and ".png" as plain strings. Example: with an image directory
     * string "/d/img/" and a file name "work", the File path is "/d/img/work.png", fileName
     * becomes "work.png" and then "work", and updatedFilePath is "/d/img/work.png" again.
     */
    private void loadImage() {
        try {
            photoEditor.clearAllViews();
            String imageLoc = new File(utils.getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png").getPath();
            String fileName = imageLoc.substring(imageLoc.lastIndexOf('/') + 1);
            // lastIndexOf returns -1 when there is no dot and 0 for a name starting with one, and
            // both keep the whole name.
            int extenStart = fileName.lastIndexOf(".");
            if (extenStart > 0) {
                fileName = fileName.substring(0, extenStart);
            }

            String updatedFilePath = utils.getImageDirectory() + fileName + ".png";
            if (!AppUtils.isNullOrEmpty(updatedFilePath)) {
                Bitmap bitmap1 = BitmapFactory.decodeFile(updatedFilePath);
                if (bitmap1 != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap1, bitmap1.getWidth(), bitmap1.getHeight(), true);
                } else {
                    // On a failed decode the screen finishes, bitmap stays null and the display
                    // block below is skipped.
                    utils.showToast(getString(R.string.image_invalid));
                    finish();
                }

            } else {
                utils.showToast(getString(R.string.image_invalid));
                finish();
            }

            if (bitmap != null) {
                // Example: a 1000x500 picture on a 1080-pixel-wide screen gets a view height of
                // 500 × 1080 / 1000 = 540. The double keeps the division from truncating, and only
                // the final cast drops the fraction.
                photoEditorView.getSource().setImageBitmap(bitmap);
                // The area spans the screen width in the picture's shape and the picture fills it,
                // so the capture on save holds the picture and nothing else.
                photoEditorView.getLayoutParams().height = (int) (bitmap.getHeight() * (double) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth());
                photoEditorView.getSource().setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or OutOfMemoryError here is only printed, so the screen can stay open
            // with no picture shown.
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, which is hidden again either by the save observer or by the catch
     * below when the capture fails before the stream starts.
     */
    @SuppressLint("MissingPermission")
    private void saveImage() {
        utils.showLoading(getString(R.string.please_wait));

        try {
            String path = utils.getImageDirectory();
            File file = new File(path, AppConstants.IMAGE_FILE_NAME + ".png");

            // Returns false without error when the file already exists. An IOException here goes
            // to the catch below.
            file.createNewFile();

            // The capture happens here on the main thread; only the mapping and file work run in
            // the background.
            saveBitmap(AppUtils.getBitmapFromView(photoEditorView));

        } catch (Exception | OutOfMemoryError e) {
            // Covers only failures before subscription; errors inside the stream reach the
            // observer's onError instead.
            e.printStackTrace();
            utils.hideLoading();
            utils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * subscribeOn moves the mapping work off the main thread, and observeOn brings the result back
     * to it because the observer touches views and calls finish().
     */
    private void saveBitmap(Bitmap b) {
        DisposableObserver<Bitmap> observer = createSaveObserver();
        createSaveObservable(b)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Registered in disposables, which onDestroy disposes.
        disposables.add(observer);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {

        // Ids other than the four below do nothing.
        switch (view.getId()) {
            case R.id.linearUndo:
                photoEditor.undo();
                break;
            case R.id.linearRedo:
                photoEditor.redo();
                break;
            case R.id.linearSave:
                seekBarLayout.setVisibility(View.GONE);
                saveImage();
                break;
            case R.id.linearBrush:
                showColorPicker();
                break;

        }
    }

    /**
     * Opens with brushColor, or with the textLightIndigo color when brushColor is 0
     * (Color.TRANSPARENT). Only the OK button changes the brush, through onColorSelected, because
     * the live selection listener is empty. Any exception while building or showing the dialog is
     * dropped.
     */
    private void showColorPicker() {
        try {
            ColorPickerDialogBuilder colorPickerDialog = ColorPickerDialogBuilder.with(this)
                    .setTitle("Choose color")
                    .initialColor(brushColor == 0 ? ContextCompat.getColor(this, R.color.textLightIndigo) : brushColor)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(selectedColor -> {
                    })
                    .setPositiveButton(getString(R.string.ok),
                            (dialog, selectedColor, allColors) -> onColorSelected(dialog, selectedColor, allColors)
                    )
                    .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                        // Cancel clicked - do nothing
                    });

            colorPickerDialog.build().show();
        } catch (Exception e) {
        }
    }


    /**
     * utils must exist before initViews, because loadImage reads the image directory and shows its
     * toasts through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon_brush);

        utils = new AppUtils(this);
        utils.logScreen("NeonBrushActivity");

        initViews();

    }

    /**
     * This activity is the click listener for the four toolbar layouts and the change listener for
     * both seek bars, so onClick and onProgressChanged tell them apart by view id.
     */
    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        LinearLayout undoLayout = findViewById(R.id.linearUndo);
        LinearLayout brushLayout = findViewById(R.id.linearBrush);
        LinearLayout redoLayout = findViewById(R.id.linearRedo);
        LinearLayout saveLayout = findViewById(R.id.linearSave);
        SeekBar opacitySeekBar = findViewById(R.id.seekBarOpacity);
        SeekBar sizeSeekBar = findViewById(R.id.seekBarSize);

        sizeSeekBar.setOnSeekBarChangeListener(this);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        undoLayout.setOnClickListener(this);
        redoLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);
        brushLayout.setOnClickListener(this);
        seekBarLayout = findViewById(R.id.linearSeekBrush);

        // loadImage runs after the editor is built because it calls clearAllViews() on it. It may call
        // finish(), but the ad setup below still runs.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView).build();
        photoEditor.setOnPhotoEditorListener(this);
        photoEditor.setBrushDrawingMode(true);
        loadImage();
        // Red matches the starting value of brushColor, so the picker opens on the color the brush
        // actually has.
        photoEditor.setBrushColor(Color.RED);
        LinearLayout bannerContainer = findViewById(R.id.banner_container);
        // The banner is built in code, and loadBannerAd gives it a size before requesting an ad,
        // which AdView requires.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_google));
        bannerContainer.addView(adView);
        loadBannerAd();

    }

    /**
     * Sets the brush color only when the editor exists, but records the color either way so the
     * next picker opens on it.
     */
    private void onColorSelected(DialogInterface dialogInterface, int selectedColor, Integer[] allColors) {
        if (photoEditor != null) {
            photoEditor.setBrushColor(selectedColor);
        }        // Update brushColor for reference
        brushColor = selectedColor;

    }

    /**
     * Disposing the save subscriptions keeps a save that completes later from calling the listener
     * and finish() on this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
        disposables.dispose();
    }

    /**
     * Pauses the banner here, and onResume resumes it.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * PNG is lossless, so the quality value 0 does not reduce output quality. An IOException is
     * rethrown unchecked, so the stream reports the failure instead of the bitmap.
     */
    private Bitmap writeBitmapToFile(Bitmap bitmap, Boolean exportEnabled) {
        // A null bitmap skips writing and is returned as null.
        if (bitmap != null) {
            try {
                String outputDirectory = utils.getImageDirectory();
                File output = new File(outputDirectory, AppConstants.IMAGE_FILE_NAME + ".png");
                output.createNewFile();

                // The whole PNG is encoded into memory first and then written in one call. The
                // try-with-resources closes the file stream even when the write fails.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapData = bos.toByteArray();

                try (FileOutputStream out = new FileOutputStream(output)) {
                    out.write(bitmapData);
                    out.flush();
                }
            } catch (IOException io) {
                // Reaches the save observer's onError, so the screen stays open with a message.
                throw new UncheckedIOException(io);
            }
        }
        return bitmap;
    }

    /**
     * A NullPointerException from the size or request setup is dropped, leaving the banner without
     * a loaded ad.
     */
    private void loadBannerAd() {
        try {
            AdSize adSize = AppUtils.getAdSize(this);
            adView.setAdSize(adSize);
            adView.loadAd(AppUtils.getAdRequest());
            adView.setVisibility(View.VISIBLE);
        } catch (NullPointerException ignored) {
        }

    }

    /**
     * Writes on the calling thread, so it blocks until the file is written, and returns the bitmap
     * it was given.
     */
    public Bitmap saveBitmapSync(Bitmap bitmap, Boolean exportEnabled) {

        writeBitmapToFile(bitmap, exportEnabled);
        return bitmap;

    }

    /**
     * All the work happens in onNext; onComplete has nothing to add after the single emitted item.
     */
    private DisposableObserver<Bitmap> createSaveObserver() {
        return new DisposableObserver<Bitmap>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                utils.hideLoading();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Bitmap bitmap) {
                utils.hideLoading();
                // A recycled bitmap hides the dialog but neither notifies the listener nor closes
                // the screen.
                if (!bitmap.isRecycled()) {
                    if (editorListener != null) {
                        editorListener.onImageSaved(bitmap);
                    }
                    finish();
                }
            }
        };
    }

    /**
     * just(true) emits one item, so the NeonBrushApplier map runs once per save and its return
     * value is the bitmap passed to onNext. Nothing runs until saveBitmap subscribes.
     */
    private Observable<Bitmap> createSaveObservable(Bitmap bitmap) {
        return Observable.just(true)
                .map(new NeonBrushApplier(this, bitmap));

    }

    /**
     * An instance method that writes the static field, so the listener set here is seen by every
     * later instance.
     */
    public void setEditorListener(ItemListener editorListener) {
        NeonBrushActivity.editorListener = editorListener;
    }

    /**
     * progress goes to the editor unchanged whether or not it came from the user, and its range is
     * whatever the seek bar's max allows. The null check covers changes arriving before the editor
     * is built.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBarOpacity:
                if (photoEditor != null) {
                    photoEditor.setOpacity(progress);
                }

                break;
            case R.id.seekBarSize:
                if (photoEditor != null) {
                    photoEditor.setBrushSize(progress);
                }
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Unused
    }

    /**
     * A touch that starts on the drawing hides the brush panel, and its end shows the panel again
     * (see setSeekBarHidden).
     */
    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        setSeekBarHidden(true);

    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        setSeekBarHidden(false);
    }

    // true hides the brush seek bar panel, false shows it
    public void setSeekBarHidden(boolean hidden) {
        if (hidden) {
            seekBarLayout.setVisibility(View.GONE);
        } else {
            seekBarLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The listener interface requires these. Adding or removing views, text edits and touches on
     * the source image have no effect on this screen.
     */
    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {

    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null)
        adView.resume();
    }

}
