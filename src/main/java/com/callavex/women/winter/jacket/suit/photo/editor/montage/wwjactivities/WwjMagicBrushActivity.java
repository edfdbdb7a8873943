/*
 * onCreate wires the brush, eraser, reset and save buttons, loads the stamp drawables into the
 * DrawView and decodes the working PNG into the ImageView beneath it. setMode is the only place
 * the draw mode changes, and it keeps the eraser size bar and the button highlights in step with
 * it. Save maps the DrawView through the inverse image matrix onto a copy of the picture, writes
 * it, notifies the static listener and closes. Back writes WwjFinalActivity.finalBitmap and
 * notifies no one. The static eraserSeekBar always refers to the bar of the instance created last.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ToolListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.wwjmagicbrush.DrawView;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Magic brush: shows the working picture under a DrawView that stamps little pictures along the
 * finger, or erases them with a sized eraser. Save merges the stamps into the picture and hands it
 * to the static magicBrushListener; Back leaves the working picture as the final editor holds it.
 */
public class WwjMagicBrushActivity extends AppCompatActivity {

    /** Read by DrawView on every eraser press. */
    public static SeekBar eraserSeekBar;
    /** Static, so the listener set through any instance gets the result. */
    public static ToolListener magicBrushListener;
    /** True while a finger is on the DrawView. */
    private static boolean touching;
    /**
     * Holds the write subscriptions from saveAndFinish; it is disposed in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private AppUtils utils;
    private ImageView imageView;
    private DrawView drawView;
    private RelativeLayout seekBarLayout;
    private LinearLayout brushLayout;
    private LinearLayout eraserLayout;
    /**
     * The decoded working picture; mergeStamps draws on a copy of it, never on this bitmap.
     */
    private Bitmap bitmap;

    public static void setTouching(boolean value) {
        touching = value;
    }

    public void setMagicBrushListener(ToolListener listener) {
        WwjMagicBrushActivity.magicBrushListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_magic_brush);
        utils = new AppUtils(this);
        imageView = findViewById(R.id.imageViewMain);
        drawView = findViewById(R.id.drawView);
        // Assigned to the static field, so a second instance replaces the bar that DrawView reads.
        eraserSeekBar = findViewById(R.id.seekBarEraser);
        seekBarLayout = findViewById(R.id.relativeSeekBar);
        brushLayout = findViewById(R.id.linearBrush);
        eraserLayout = findViewById(R.id.linearEraser);
        brushLayout.setOnClickListener(v -> setMode(DrawView.DrawMode.PAINT));
        eraserLayout.setOnClickListener(v -> setMode(DrawView.DrawMode.ERASE));
        findViewById(R.id.linearReset).setOnClickListener(v -> drawView.resetBitmap());
        findViewById(R.id.linearSave).setOnClickListener(v -> saveAndFinish(mergeStamps(), true));

        // The stamps are the drawables wwjmagic1, wwjmagic2, …; each stamp picks one at random.
        ArrayList<Bitmap> stamps = new ArrayList<>();
        for (int id : utils.getDrawableIds("wwjmagic")) {
            stamps.add(BitmapFactory.decodeResource(getResources(), id));
        }
        // The stamps and pen size are set before the picture is checked, so they are already in
        // place even on a run that closes at once.
        drawView.setBitmap(stamps);
        drawView.setPenBrushSize(5);
        // Starting in PAINT mode hides the eraser bar and highlights the brush button.
        setMode(DrawView.DrawMode.PAINT);

        File file = new File(utils.getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png");
        bitmap = BitmapFactory.decodeFile(file.getPath());
        // A missing or undecodable working file closes the screen before the picture is shown, so
        // mergeStamps is never reached without one.
        if (bitmap == null) {
            utils.showToast(getString(R.string.image_invalid));
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    private void setMode(DrawView.DrawMode mode) {
        drawView.mode = mode;
        // The size bar is visible only in ERASE mode; PAINT hides it with GONE, so it takes no
        // space.
        seekBarLayout.setVisibility(mode == DrawView.DrawMode.ERASE ? View.VISIBLE : View.GONE);
        int selected = ContextCompat.getColor(this, R.color.textLightIndigo);
        // Exactly one of the two buttons carries the highlight colour; the other turns
        // transparent.
        brushLayout.setBackgroundColor(mode == DrawView.DrawMode.PAINT ? selected : Color.TRANSPARENT);
        eraserLayout.setBackgroundColor(mode == DrawView.DrawMode.ERASE ? selected : Color.TRANSPARENT);
    }

    /**
     * The picture at its own size with the DrawView drawn over it: the image matrix maps picture
     * pixels to view pixels, so its inverse puts every stamp where it is seen.
     */
    private Bitmap mergeStamps() {
        // A mutable ARGB_8888 copy is needed for the Canvas, and it leaves the shown picture
        // unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Matrix viewToPicture = new Matrix();
        // Example: a 540-pixel-wide picture shown 1080 pixels wide has a matrix of scale 2; its
        // inverse scales by 0.5, so a stamp at view x 200 lands at picture x 100.
        imageView.getImageMatrix().invert(viewToPicture);
        canvas.concat(viewToPicture);
        // The whole view is drawn through the matrix, so anything outside the picture's area falls
        // off the bitmap's edges.
        drawView.draw(canvas);
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back passes false, so the working file is rewritten from the final editor's bitmap and
        // the listener is not called.
        saveAndFinish(WwjFinalActivity.finalBitmap, false);
    }

    /**
     * Writes the picture to the working file, then closes; a saved result is also handed to the
     * listener.
     */
    private void saveAndFinish(Bitmap picture, boolean applied) {
        // The listener and finish() run only after the write completes.
        disposables.add(utils.writeWorkingFile(picture, () -> {
            if (applied && magicBrushListener != null) {
                magicBrushListener.onMagicApplied(picture);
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
