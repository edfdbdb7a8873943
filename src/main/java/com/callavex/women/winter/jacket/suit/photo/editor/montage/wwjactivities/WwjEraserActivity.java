/*
 * Lets the user erase or restore parts of a photo in a MagicEraserView and sends the result back
 * to the screen that opened it. onCreate sizes a work area from the screen and posts an
 * InitialLoader, which shows a default backdrop and calls loadSourceBitmap; that method decodes
 * the path passed as the "eraseImage" extra and hands scaling to a worker thread. When that thread
 * hides the loading dialog, the dialog's dismiss listener either closes the screen or calls
 * showEditor, which puts the eraser view, a green-tinted preview and a ShaderPainter into the
 * layout. Clicks switch between zoom, auto and restore tabs, run undo and redo on worker threads,
 * cycle backdrops, or save. Saving writes the view's final bitmap as a PNG in the cache directory
 * on an RxJava io thread, then stores the path in AppConstants.TEMP_IMAGE_PATH and finishes with
 * RESULT_OK.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.BitmapUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.MagicEraserView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.ShaderPainter;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.touch.ZoomTouchListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen that holds the eraser session; it is its own click listener for the tab, undo, redo,
 * backdrop and save controls wired in initViews.
 */
public class WwjEraserActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backgroundButton;
    private RelativeLayout seekbarLayout;
    private LinearLayout autoSeekbarLayout;
    private TextView headerText;
    /**
     * Holds the save observer so onDestroy can dispose a save still running when the screen goes
     * away.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ImageView undoButton;
    private MagicEraserView eraserView;
    private TextView undoCounter;
    private TextView redoCounter;
    private ImageView redoButton;
    private ImageView autoIcon;
    private TextView autoLabel;
    private ImageView restoreIcon;
    private TextView restoreLabel;
    private ImageView zoomIcon;
    private TextView zoomLabel;
    /**
     * Bitmap taken from the eraser view when save is tapped; saveBitmapToFile writes it, and it
     * stays null if getFinalBitmap threw.
     */
    private Bitmap finalBitmap = null;
    /**
     * Target box for scaling the photo and backdrops: full screen width, and screen height minus
     * 150 dp, both set in onCreate.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Position in the five-step backdrop cycle, 1 to 5; cycleBackground reads it to pick the
     * backdrop to show and then advances it.
     */
    private int backgroundIndex = 1;
    private Bitmap sourceBitmap = null;
    /**
     * Set by scaleSourceBitmap on the worker thread and read by onLoadDismissed on the UI thread
     * to choose between closing and showing the editor.
     */
    private boolean loadFailed = false;
    private ImageView backgroundImage;
    private RelativeLayout mainLayout;
    /**
     * Full-size decode of the backdrop now on screen, replaced by InitialLoader and by each step
     * of cycleBackground; being static, it can be read without a reference to this activity.
     */
    public static Bitmap background;
    private AppCompatSeekBar offsetSeekBar;
    private AppCompatSeekBar autoSeekBar;
    private AppUtils helper;
    private ImageView previewImage;
    /**
     * Repeating shader over the photo scaled to the work area, rebuilt by each createPreview call.
     */
    public static BitmapShader shader;

    /**
     * Each highlight method first resets all three tabs to white, so only the chosen tab ends up
     * indigo.
     */
    public void highlightAutoTab() {
        resetTabColors();
        this.autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        this.autoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightRestoreTab() {
        resetTabColors();
        this.restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        this.restoreLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    public void highlightZoomTab() {
        resetTabColors();
        this.zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
        this.zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textLightIndigo));
    }

    /**
     * Puts every tab icon and label back to white; called before any tab is highlighted.
     */
    public void resetTabColors() {
        this.autoIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.restoreIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.zoomIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.autoLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.restoreLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        this.zoomLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Updates the panel, header, tab colours and preview for the tab whose layout id is given.
     * Seek bar progress p stands for offset p - 100, so the current offset plus 100 is written
     * back; offset 0 shows as 100. Setting the progress also fires OffsetSeekListener, which sets
     * the same offset again. The preview is shown only on the restore tab.
     */
    public void selectTab(int tabId) {
        if (tabId == R.id.ll_auto) {
            this.autoSeekBar.setProgress(this.eraserView.getOffset() + 100);
            this.autoSeekbarLayout.setVisibility(View.VISIBLE);
            this.headerText.setText(getResources().getString(R.string.auto));
            highlightAutoTab();
        }
        if (tabId == R.id.ll_restore) {
            this.offsetSeekBar.setProgress(this.eraserView.getOffset() + 100);
            this.autoSeekbarLayout.setVisibility(View.GONE);
            this.headerText.setText(getResources().getString(R.string.restore));
            highlightRestoreTab();
        }
        if (tabId == R.id.ll_zoom) {
            this.autoSeekbarLayout.setVisibility(View.GONE);
            this.headerText.setText(getResources().getString(R.string.zoom));
            highlightZoomTab();
        }
        if (tabId == R.id.ll_restore) {
            this.previewImage.setVisibility(View.VISIBLE);
        } else {
            this.previewImage.setVisibility(View.GONE);
        }
        // On the zoom tab the layout's scale is left to the ZoomTouchListener set in onClick; for
        // the other tabs the layout's current horizontal scale is passed to the eraser view.
        if (tabId != R.id.ll_zoom) {
            this.eraserView.setScale(this.mainLayout.getScaleX());
        }
    }

    /**
     * Sets the icon, enabled state and count of an undo or redo control on the UI thread. Undo and
     * redo run on worker threads in onClick, so the listener calls in showEditor can come from a
     * thread that must not touch views.
     */
    public void updateCounter(final TextView textView, final int count, final ImageView imageView, final int iconId, final boolean enabled) {
        runOnUiThread(() -> {
            try {
                imageView.setImageResource(iconId);
                imageView.setEnabled(enabled);
                textView.setText(String.valueOf(count));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Pending work in the eraser view is cleared before leaving, as the save path does.
        if (this.eraserView != null) {
            this.eraserView.clearTasks();
        }
        Intent intent = new Intent();
        intent.putExtra("isEraseApplied", "no");
        setResult(RESULT_CANCELED, intent);
        // The result is set first: finishing sends whatever result is set at that moment.
        super.onBackPressed();
    }

    /**
     * Observer for the save task, called on the main thread. A non-empty path ends the screen with
     * RESULT_OK. An empty path or a failure inside onNext ends it with RESULT_CANCELED. An error
     * from the task only hides the dialog and shows a message, so the user stays on the screen.
     */
    private DisposableObserver<String> createResultCallback() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                helper.hideLoading();
                helper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(String path) {
                helper.hideLoading();
                try {
                    Intent intent;
                    if (!path.equalsIgnoreCase("")) {
                        // The editor reloads the erased picture from TEMP_IMAGE_PATH.
                        AppConstants.TEMP_IMAGE_PATH = path;
                        intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                    // An empty path still closes the screen, but as cancelled and without touching
                    // TEMP_IMAGE_PATH.
                    intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent2 = new Intent();
                    setResult(RESULT_CANCELED, intent2);
                    finish();
                }
            }
        };
    }

    private Observable<String> createSaveTask() {
        // If saveBitmapToFile returns null (no final bitmap, or the file could not be written),
        // RxJava 3 treats the null from map as an error, so onError shows the message and the
        // activity stays open.
        return Observable.just(true).map(flag -> saveBitmapToFile(flag));
    }

    /**
     * Shared by the restore offset bar and the auto bar, so both drive the same offset. Progress p
     * becomes offset p - 100: progress 130 gives offset 30, progress 0 gives -100.
     */
    class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (eraserView != null) {
                eraserView.setOffset(progress - 100);
                eraserView.invalidate();
            }
        }
    }


    /**
     * Runs on the UI thread from InitialLoader. It shows the loading dialog, decodes the image
     * file as ARGB_8888, and closes the screen if the decode returns null or throws. Scaling then
     * runs on a new thread, whose hideLoading call dismisses the dialog. The dismiss listener set
     * here then continues to onLoadDismissed.
     */
    private void loadSourceBitmap() {
        this.loadFailed = false;
        this.helper.showLoading(getString(R.string.please_wait));

        String imgPath = getIntent().getStringExtra("eraseImage");
        String path = new File(imgPath).getPath();
        // When the path is empty nothing is decoded, so sourceBitmap stays null and the worker's
        // getWidth call throws, which sets loadFailed.
        if (!path.isEmpty()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    this.helper.showToast(getString(R.string.something_went_wrong));
                    finish();
                    return;
                }
                this.sourceBitmap = bitmap;
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
                this.helper.showToast(getString(R.string.something_went_wrong));
                finish();
                return;
            }
        }
        new Thread(this::scaleSourceBitmap).start();
        this.helper.progressDialog.setOnDismissListener(dialogInterface -> onLoadDismissed(dialogInterface));
    }


    /**
     * Looks up the views, makes this activity the click listener for the tabs, backdrop, undo,
     * redo and save controls, and attaches the seek bar listeners. sizeBar and thresholdBar are
     * kept only as locals because their listeners are their only use.
     */
    private void initViews() {
        this.headerText = this.findViewById(R.id.headertext);
        this.undoCounter = this.findViewById(R.id.tv_undo_counter);
        this.redoCounter = this.findViewById(R.id.tv_redo_counter);
        this.autoLabel = this.findViewById(R.id.tv_auto);
        this.restoreLabel = this.findViewById(R.id.tv_restore);
        this.zoomLabel = this.findViewById(R.id.tv_zoom);
        this.backgroundImage = this.findViewById(R.id.tbg_img);
        this.backgroundButton = this.findViewById(R.id.iv_bg);
        this.undoButton = this.findViewById(R.id.iv_undo);
        this.redoButton = this.findViewById(R.id.iv_redo);
        this.autoIcon = this.findViewById(R.id.iv_auto);
        this.restoreIcon = this.findViewById(R.id.iv_restore);
        this.zoomIcon = this.findViewById(R.id.iv_zoom);
        ImageView saveButton = this.findViewById(R.id.save_image_btn);
        this.mainLayout = this.findViewById(R.id.main_rel);
        this.seekbarLayout = this.findViewById(R.id.rl_seekbar);
        this.autoSeekbarLayout = this.findViewById(R.id.ll_seekbar_auto);
        LinearLayout autoTab = this.findViewById(R.id.ll_auto);
        LinearLayout restoreTab = this.findViewById(R.id.ll_restore);
        LinearLayout zoomTab = this.findViewById(R.id.ll_zoom);
        this.backgroundButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        autoTab.setOnClickListener(this);
        restoreTab.setOnClickListener(this);
        zoomTab.setOnClickListener(this);
        this.offsetSeekBar = this.findViewById(R.id.sb_seek_offset);
        SeekBar sizeBar = this.findViewById(R.id.sb_size);
        this.autoSeekBar = this.findViewById(R.id.sb_auto);
        SeekBar thresholdBar = this.findViewById(R.id.sb_threshold);
        OffsetSeekListener offsetListener = new OffsetSeekListener();
        this.offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        this.autoSeekBar.setOnSeekBarChangeListener(offsetListener);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (eraserView != null) {
                    // Brush radius is progress + 2, so the smallest setting, progress 0, still
                    // gives radius 2.
                    eraserView.setRadius(progress + 2);
                    eraserView.invalidate();
                }
            }
        });
        thresholdBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // The threshold is applied only when the finger leaves the bar, so the fill started by
            // startBackupFill runs once per drag and not at every step. Threshold is progress +
            // 10: progress 0 gives 10, progress 40 gives 50.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (eraserView != null) {
                    eraserView.setThreshold(seekBar.getProgress() + 10);
                    eraserView.startBackupFill();
                }
            }
        });
    }

    /**
     * Runs on an io thread through createSaveTask; the Boolean argument is not read. It encodes
     * finalBitmap as PNG in memory, writes the bytes to the cache directory under
     * AppConstants.tempFileName with a .png suffix, and returns that path. It returns null when
     * there is no usable bitmap or when any step throws.
     */
    private String saveBitmapToFile(Boolean b) throws Throwable {
        String path = null;
        try {
            if (this.finalBitmap != null && !this.finalBitmap.isRecycled()) {
                try {
                    File file = new File(this.helper.getCacheDirectory(), AppConstants.tempFileName + ".png");
                    // createNewFile returns false if the file already exists, and the
                    // FileOutputStream below then overwrites it, so each save replaces the
                    // previous temp file.
                    file.createNewFile();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 does not change the output.
                    this.finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(bytes);
                        fileOutputStream.flush();
                    }
                    // The path is returned only once the file is written.
                    path = file.getPath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Runs on a worker thread. The photo is scaled into the viewWidth by viewHeight box when it is
     * larger in either dimension, or smaller in both. For a 1080 by 1770 box, 2000 by 1500 is
     * scaled (too wide) and 500 by 500 is scaled (smaller in both), while 1080 by 1000 is kept as
     * is (equal width, shorter height).
     */
    private void scaleSourceBitmap() {
        try {
            if (this.sourceBitmap.getWidth() > this.viewWidth || this.sourceBitmap.getHeight() > this.viewHeight || (this.sourceBitmap.getWidth() < this.viewWidth && this.sourceBitmap.getHeight() < this.viewHeight)) {
                this.sourceBitmap = BitmapUtils.scaleBitmap(this.sourceBitmap, this.viewWidth, this.viewHeight);
            }

            // A null result from scaling marks the load as failed, so onLoadDismissed closes the
            // screen without building the editor.
            if (this.sourceBitmap == null) {
                this.loadFailed = true;
            }
            Thread.sleep(100);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            this.loadFailed = true;
            this.helper.hideLoading();
        }
        // Hiding the dialog here dismisses it, and the dismiss listener set in loadSourceBitmap
        // then runs on the UI thread.
        this.helper.hideLoading();
    }

    /**
     * Called when the loading dialog is dismissed. A failed load shows a message and closes the
     * screen; any other outcome builds the editor.
     */
    private void onLoadDismissed(DialogInterface dialogInterface) {
        if (this.loadFailed) {
            Toast.makeText(this, this.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        showEditor();
    }

    /**
     * Builds the editor once the photo is ready. The eraser view starts with touch off in mode 0.
     * A ShaderPainter is added on top of the parent layout and linked to the eraser view. The main
     * layout is emptied and its scale reset to 1, then refilled with the preview and, on top of
     * it, the eraser view. Last come the undo and redo counter listener and a touch-action
     * listener that hides the seek bars during a stroke.
     */
    private void showEditor() {
        if (this.sourceBitmap != null) {
            this.eraserView.setImageBitmap(this.sourceBitmap);
            this.previewImage.setImageBitmap(createPreview(this.sourceBitmap));
            this.eraserView.setTouchEnabled(false);
            this.eraserView.setMODE(0);
            this.eraserView.invalidate();
            RelativeLayout mainParent = this.findViewById(R.id.main_rel_parent);
            RelativeLayout.LayoutParams mainParentLayoutParams = (RelativeLayout.LayoutParams) mainParent.getLayoutParams();
            ShaderPainter shaderPainter = new ShaderPainter(this);
            shaderPainter.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mainParent.addView(shaderPainter);
            this.eraserView.setShaderView(shaderPainter);
            // The main layout is cleared and its scale reset before the two views are added, so
            // the editor always starts unzoomed with only these two children.
            this.mainLayout.removeAllViews();
            this.mainLayout.setScaleX(1.0f);
            this.mainLayout.setScaleY(1.0f);
            // Order matters: a RelativeLayout draws later children on top, so the eraser view
            // covers the tinted preview.
            this.mainLayout.addView(this.previewImage);
            this.mainLayout.addView(this.eraserView);

            mainParent.setLayoutParams(mainParentLayoutParams);
            this.eraserView.invalidate();
            this.previewImage.setVisibility(View.VISIBLE);
            this.eraserView.setUndoRedoListener(new MagicEraserView.UndoRedoListener() {
                @Override
                public void onUndoChanged(boolean enabled, int count) {
                    if (enabled) {
                        // The enabled and disabled states use different icons, so the button looks
                        // greyed out when there is nothing to undo or redo.
                        updateCounter(undoCounter, count, undoButton, R.drawable.wwjic_undo, true);
                    } else {
                        updateCounter(undoCounter, count, undoButton, R.drawable.wwjic_undo_1, false);
                    }
                }

                @Override
                public void onRedoChanged(boolean enabled, int count) {
                    if (enabled) {
                        updateCounter(redoCounter, count, redoButton, R.drawable.wwjic_redo, true);
                    } else {
                        updateCounter(redoCounter, count, redoButton, R.drawable.wwjic_redo_1, false);
                    }
                }
            });
            this.sourceBitmap.recycle();
            this.eraserView.setActionListener(new MagicEraserView.ActionListener() {
                @Override
                public void onTouchAction(final int action) {
                    // The listener may be called off the UI thread, so the visibility change is
                    // posted to it.
                    runOnUiThread(() -> setSeekbarVisible(action));
                }

                @Override
                public void onModeRequested(final int mode) {
                    runOnUiThread(() -> {
                    });
                }

                private void setSeekbarVisible(int action) {
                    // A finger going down hides the seek bar panel and lifting it shows it. Other
                    // actions leave it as it is.
                    if (action == MotionEvent.ACTION_DOWN) {
                        WwjEraserActivity.this.seekbarLayout.setVisibility(View.GONE);
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        WwjEraserActivity.this.seekbarLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Moves the backdrop one step along the cycle 1, 2, 3, 4, 5, 1. Index n shows tbg1, tbg2,
     * tbg3, tbg4 or tbg (for 5) scaled to the work area. The button then shows the backdrop of the
     * next step, and the static background takes a full-size decode of the backdrop now shown.
     * Example: index 1 shows tbg1, sets the button to tbg2 and moves to 2, so the next tap shows
     * tbg2. An index outside 1 to 5 returns with nothing changed.
     */
    private void cycleBackground() {
        Bitmap decodeResource;
        int currentIndex = this.backgroundIndex;
        Bitmap decodeScaledResource;
        Bitmap decodeScaledResource2;
        if (currentIndex == 1) {
            this.backgroundIndex = 2;
            this.backgroundImage.setImageBitmap(null);
            decodeScaledResource2 = BitmapUtils.decodeScaledResource(this, R.drawable.tbg1, this.viewWidth, this.viewHeight);
            // The scaled decode can fail and return null; the backdrop view is then left empty,
            // since it was cleared just above.
            if (decodeScaledResource2 != null && !decodeScaledResource2.isRecycled()) {
                this.backgroundImage.setImageBitmap(decodeScaledResource2);
            }
            this.backgroundButton.setBackgroundResource(R.drawable.tbg2);
            decodeResource = BitmapUtils.decodeResource(this, R.drawable.tbg1);
        } else if (currentIndex == 2) {
            this.backgroundIndex = 3;
            this.backgroundImage.setImageBitmap(null);
            decodeScaledResource2 = BitmapUtils.decodeScaledResource(this, R.drawable.tbg2, this.viewWidth, this.viewHeight);
            if (decodeScaledResource2 != null && !decodeScaledResource2.isRecycled()) {
                this.backgroundImage.setImageBitmap(decodeScaledResource2);
            }
            this.backgroundButton.setBackgroundResource(R.drawable.tbg3);
            decodeResource = BitmapUtils.decodeResource(this, R.drawable.tbg2);
        } else if (currentIndex == 3) {
            this.backgroundIndex = 4;
            this.backgroundImage.setImageBitmap(null);
            decodeScaledResource = BitmapUtils.decodeScaledResource(this, R.drawable.tbg3, this.viewWidth, this.viewHeight);
            if (decodeScaledResource != null && !decodeScaledResource.isRecycled()) {
                this.backgroundImage.setImageBitmap(decodeScaledResource);
            }
            this.backgroundButton.setBackgroundResource(R.drawable.tbg4);
            decodeResource = BitmapUtils.decodeResource(this, R.drawable.tbg3);
        } else if (currentIndex == 4) {
            this.backgroundIndex = 5;
            this.backgroundImage.setImageBitmap(null);
            decodeScaledResource = BitmapUtils.decodeScaledResource(this, R.drawable.tbg4, this.viewWidth, this.viewHeight);
            if (decodeScaledResource != null && !decodeScaledResource.isRecycled()) {
                this.backgroundImage.setImageBitmap(decodeScaledResource);
            }
            this.backgroundButton.setBackgroundResource(R.drawable.tbg);
            decodeResource = BitmapUtils.decodeResource(this, R.drawable.tbg4);
        } else if (currentIndex == 5) {
            this.backgroundIndex = 1;
            this.backgroundImage.setImageBitmap(null);
            decodeScaledResource2 = BitmapUtils.decodeScaledResource(this, R.drawable.tbg, this.viewWidth, this.viewHeight);
            if (decodeScaledResource2 != null && !decodeScaledResource2.isRecycled()) {
                this.backgroundImage.setImageBitmap(decodeScaledResource2);
            }
            this.backgroundButton.setBackgroundResource(R.drawable.tbg1);
            decodeResource = BitmapUtils.decodeResource(this, R.drawable.tbg);
        } else {
            return;
        }
        background = decodeResource;

    }

    /**
     * Shows the loading dialog, then runs createSaveTask on an io thread and delivers the result
     * on the main thread to the observer from createResultCallback. That observer is added to
     * disposables so onDestroy can cancel a save still in flight.
     */
    private void saveImage() {
        this.helper.showLoading(getString(R.string.please_wait));
        DisposableObserver<String> createResultCallback = createResultCallback();
        createSaveTask().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(createResultCallback);
        this.disposables.add(createResultCallback);
    }

    /**
     * Returns a copy of the photo with translucent green laid over it, and as a side effect
     * rebuilds the static shader. For the shader, the photo is copied onto a cleared transparent
     * bitmap of the same size and config, scaled to the work area, and wrapped in a repeating
     * BitmapShader. For the result, the photo is drawn onto a second same-size bitmap and covered
     * with green at alpha 80 of 255, about 31 percent.
     */
    public Bitmap createPreview(Bitmap bitmap) {
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        Bitmap scaleBitmap = BitmapUtils.scaleBitmap(createBitmap, this.viewWidth, this.viewHeight);
        Shader.TileMode tileMode = Shader.TileMode.REPEAT;
        shader = new BitmapShader(scaleBitmap, tileMode, tileMode);
        Bitmap createBitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas2 = new Canvas(createBitmap2);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        canvas2.drawBitmap(bitmap, 0.0f, 0.0f, null);
        // drawPaint fills the whole canvas, so areas that were transparent in the photo also come
        // out translucent green.
        canvas2.drawPaint(paint);
        return createBitmap2;
    }

    /**
     * Posted from onCreate and run on the UI thread 100 ms later. It shows tbg1 scaled to the work
     * area, stores a full-size tbg1 in the static background, then starts loading the photo.
     * Errors and out-of-memory failures are only printed.
     */
    class InitialLoader implements Runnable {
        @Override
        public void run() {
            try {
                Bitmap decodeScaledResource = BitmapUtils.decodeScaledResource(WwjEraserActivity.this, R.drawable.tbg1, WwjEraserActivity.this.viewWidth, WwjEraserActivity.this.viewHeight);
                if (decodeScaledResource != null && !decodeScaledResource.isRecycled()) {
                    WwjEraserActivity.this.backgroundImage.setImageBitmap(decodeScaledResource);
                }
                background = BitmapUtils.decodeResource(WwjEraserActivity.this, R.drawable.tbg1);
                WwjEraserActivity.this.loadSourceBitmap();
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
    public void onClick(View view) {
        // Every action needs the eraser view, which onCreate creates; without it all clicks are
        // ignored.
        if (this.eraserView != null) {

            switch (view.getId()) {
                case R.id.iv_bg:
                    cycleBackground();
                    return;
                case R.id.iv_redo:
                    // Redo runs on a worker thread, and hideLoading is reached whether or not redo
                    // throws.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                WwjEraserActivity.this.eraserView.redo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            WwjEraserActivity.this.helper.hideLoading();
                        }
                    }.start();
                    return;
                case R.id.iv_undo:
                    // The dialog is shown on the UI thread before undo starts on a worker thread.
                    // It is hidden when undo returns, even if undo threw.
                    this.helper.showLoading(getString(R.string.please_wait));
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                WwjEraserActivity.this.eraserView.undo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            WwjEraserActivity.this.helper.hideLoading();
                        }
                    }.start();
                    return;
                case R.id.ll_zoom:
                    // Zoom turns off drawing on the eraser view and lets ZoomTouchListener on the
                    // layout take the gestures; mode 0 is the same mode the editor starts in.
                    this.eraserView.setTouchEnabled(false);
                    this.mainLayout.setOnTouchListener(new ZoomTouchListener());
                    selectTab(R.id.ll_zoom);
                    this.eraserView.setMODE(0);
                    this.eraserView.invalidate();
                    return;
                case R.id.ll_auto:
                    selectTab(R.id.ll_auto);
                    // Auto and restore turn drawing back on and remove the zoom touch listener so
                    // the layout no longer takes the gestures. They differ only in the tab shown
                    // and the mode given to the eraser view: 2 for auto, 4 for restore.
                    this.eraserView.setTouchEnabled(true);
                    this.mainLayout.setOnTouchListener(null);
                    this.eraserView.setMODE(2);
                    this.eraserView.invalidate();
                    return;
                case R.id.ll_restore:
                    selectTab(R.id.ll_restore);
                    this.eraserView.setTouchEnabled(true);
                    this.mainLayout.setOnTouchListener(null);
                    this.eraserView.setMODE(4);
                    this.eraserView.invalidate();
                    return;
                case R.id.save_image_btn:
                    try {
                        // If getFinalBitmap throws, finalBitmap keeps its earlier value; when that
                        // is null, saveBitmapToFile returns null and the save ends in the error
                        // message.
                        this.finalBitmap = this.eraserView.getFinalBitmap();
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    this.eraserView.clearTasks();
                    saveImage();
                    return;
                default:
                    return;
            }
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The feature must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wwjactivity_eraser);
        this.helper = new AppUtils(this);
        this.helper.logScreen("Auto Erase Activity");
        // The eraser view and preview are created in code, not from the layout; showEditor later
        // adds them to the main layout.
        this.eraserView = new MagicEraserView(this);
        this.previewImage = new ImageView(this);

        this.initViews();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        this.viewWidth = getResources().getDisplayMetrics().widthPixels;
        // The work area is the full screen width by the screen height minus 150 dp. For example, a
        // 1080 by 2340 screen where 150 dp is 450 px gives 1080 by 1890.
        this.viewHeight = screenHeight - BitmapUtils.dpToPx(this, 150);
        this.backgroundIndex = 1;
        // Loading starts 100 ms later through the layout's message queue, after onCreate has
        // returned.
        this.mainLayout.postDelayed(new InitialLoader(), 100);
    }



    @Override
    protected void onDestroy() {
        // Cleanup is wrapped so that a failure here still lets super.onDestroy run. Disposing the
        // save observer stops its callbacks from reaching this finished screen.
        try {
            if (this.sourceBitmap != null) {
                this.sourceBitmap.recycle();
                this.sourceBitmap = null;
            }
            if (this.finalBitmap != null) {
                this.finalBitmap.recycle();
                this.finalBitmap = null;
            }
            this.disposables.dispose();
            this.helper.hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        try {
            // The loading dialog is hidden whenever the screen goes to the background; any failure
            // while hiding it is only printed.
            this.helper.hideLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
