/*
 * onCreate decodes the working PNG, stretches the frame to the picture's aspect at full screen
 * width, inserts a MaskedImageView sized to the picture and hands a blurred copy to
 * GestureController, which then receives every touch on the frame. Save composes the sharp picture
 * with the mask view's bitmap, writes it through AppUtils.writeWorkingFile, notifies the listener
 * and closes. Back writes WwjFinalActivity.finalBitmap instead and notifies no one. Every pending
 * write is held in disposables, which onDestroy disposes.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate.GestureController;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate.MaskedImageView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate.OverlayView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ToolListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import java.io.File;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Focus: the working picture stays sharp inside a band and is blurred outside it. A blurred copy
 * with the band cut out (MaskedImageView) lies over the sharp picture; GestureController moves,
 * turns and sizes the band. Save hands the composed picture to the static blurListener.
 */
public class WwjBlurActivity extends AppCompatActivity {

    /** Static, so the listener set through any instance gets the result. */
    public static ToolListener blurListener;
    /**
     * Holds the subscriptions returned by writeWorkingFile; it is disposed in onDestroy together
     * with hiding the loading indicator.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private AppUtils utils;
    private MaskedImageView maskView;
    private GestureController gestureController;
    /**
     * The decoded sharp picture, which is never drawn on; composeFocus works on a copy of it.
     */
    private Bitmap bitmap;

    public void setBlurListener(ToolListener listener) {
        WwjBlurActivity.blurListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_blur);
        utils = new AppUtils(this);
        FrameLayout mainLayout = findViewById(R.id.relativeMain);
        ImageView imageView = findViewById(R.id.imageViewMain);
        OverlayView overlayView = findViewById(R.id.overlayView);
        // composeFocus runs at click time, so the saved picture shows the band where it is at that
        // moment.
        findViewById(R.id.linearSave).setOnClickListener(v -> saveAndFinish(composeFocus(), true));

        // The same working file name is read by the magic brush screen, so each tool starts from
        // the latest written picture.
        File file = new File(utils.getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png");
        bitmap = BitmapFactory.decodeFile(file.getPath());
        // decodeFile gives null for a missing or unreadable file; the screen closes before any
        // code that needs the picture runs.
        if (bitmap == null) {
            utils.showToast(getString(R.string.image_invalid));
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        // The picture spans the screen width at the top, so a gesture's screen pixels are picture
        // pixels times scaledDim.
        double scaledDim = (double) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth();
        mainLayout.getLayoutParams().height = (int) (bitmap.getHeight() * scaledDim);
        maskView = new MaskedImageView(this, bitmap.getWidth(), bitmap.getHeight(), scaledDim);
        maskView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Child index 1 makes the mask draw after the frame's first child and before any children
        // added after it.
        mainLayout.addView(maskView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Bitmap blurred = blur(bitmap);
        gestureController = new GestureController(this);
        gestureController.setup(maskView, overlayView, blurred, blurred);
        // The lambda returns the controller's result, so the frame consumes a touch only when the
        // controller reports it handled.
        mainLayout.setOnTouchListener((v, event) -> gestureController.onTouchEvent(event));
        gestureController.show();
    }

    /** Halves the picture three times (each step averages 2 x 2 pixels) and scales it back up. */
    private static Bitmap blur(Bitmap picture) {
        // Example: 1000 x 800 becomes 500 x 400, 250 x 200 and 125 x 100, then is scaled back to
        // 1000 x 800 with filtering, which smears detail across roughly 8 x 8 pixel blocks.
        Bitmap small = picture;
        for (int i = 0; i < 3; i++) {
            // Math.max keeps each side at least 1, because a zero size would make
            // createScaledBitmap throw; a side of 5 goes 2, 1, 1.
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
        }
        return Bitmap.createScaledBitmap(small, picture.getWidth(), picture.getHeight(), true);
    }

    /** The sharp picture with the blurred copy, band cut out, drawn over it at the same size. */
    private Bitmap composeFocus() {
        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on and the sharp
        // original stays untouched.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // When the mask view holds no BitmapDrawable, the result is the sharp picture alone.
        if (maskView.getDrawable() instanceof BitmapDrawable) {
            new Canvas(result).drawBitmap(((BitmapDrawable) maskView.getDrawable()).getBitmap(), 0, 0, null);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back rewrites the working file from the final editor's bitmap and passes false, so the
        // listener is not called.
        saveAndFinish(WwjFinalActivity.finalBitmap, false);
    }

    /**
     * Writes the picture to the working file, then closes; a saved result is also handed to the
     * listener.
     */
    private void saveAndFinish(Bitmap picture, boolean applied) {
        // The callback runs only after the write completes, so the listener and finish() both see
        // the file already on disk.
        disposables.add(utils.writeWorkingFile(picture, () -> {
            if (applied && blurListener != null) {
                blurListener.onFocusApplied(picture);
            }
            finish();
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utils.hideLoading();
        disposables.dispose();
    }
}
