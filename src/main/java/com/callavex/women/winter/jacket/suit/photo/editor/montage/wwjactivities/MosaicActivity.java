/*
 * Covers the current picture with a random grid of thumbnails cut from images the user picks,
 * shown behind that picture at reduced opacity, and saves the combined result. onCreate loads the
 * picture from the app image file and sizes the layout to it. It then takes paths from
 * WwjFinalActivity.selectedImagePaths and builds the mosaic: loadThumbnails fills tiles, and
 * createMosaicBackground draws them as mainLayout's background. One seek bar serves two tabs,
 * switched by isOpacityMode: size changes the grid and rebuilds on release, while opacity changes
 * the picture's alpha at once. Save captures mainLayout and writes it on an io thread, then passes
 * it to the static resultListener. Back writes WwjFinalActivity.finalBitmap instead, and both
 * finish on the main thread.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.BitmapCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MosaicActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Square thumbnails, all of side tileSize. loadThumbnails only appends, so every rebuild
     * clears this list first.
     */
    private final ArrayList<Bitmap> tiles;
    private ArrayList<String> imagePaths;
    private AppUtils util;
    private RelativeLayout mainLayout;
    private ImageView mainImageView;
    public AppCompatSeekBar seekBar;
    private AdView adView;
    private Bitmap originalBitmap;
    /**
     * Kept so that gridSize × tileSize is close to the 1000-pixel mosaic; the defaults 20 × 50
     * fill it exactly.
     */
    private int gridSize, tileSize;
    /**
     * The two paths have separate containers, and both are disposed in onDestroy so a late result
     * is not delivered to a destroyed screen.
     */
    private final CompositeDisposable bitmapDisposables;
    private final CompositeDisposable saveDisposables;
    /**
     * Static, so a listener set through any instance is the one the next successful save calls.
     */
    public static BitmapCallback resultListener;
    /**
     * Decides which setting the seek bar moves. The opacity tab sets it to true and the size tab
     * sets it to false.
     */
    private boolean isOpacityMode;

    public void setResultListener(BitmapCallback resultListener) {
        MosaicActivity.resultListener = resultListener;
    }

    // Bottom tab view controls
    public LinearLayout galleryLayout, opacityLayout, sizeLayout, saveLayout;
    private ImageView imageIcon, opacityIcon, sizeIcon, saveIcon;
    private TextView imageLabel, opacityLabel, sizeLabel, saveLabel;
    private RelativeLayout seekBarLayout;

    public MosaicActivity() {
        this.tiles = new ArrayList<>();
        imagePaths = new ArrayList<>();
        gridSize = 20;
        tileSize = 50;
        this.bitmapDisposables = new CompositeDisposable();
        this.saveDisposables = new CompositeDisposable();
        isOpacityMode = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Rebuilding decodes every file again, so it runs once on release. It uses the gridSize
        // and tileSize that onProgressChanged already set.
        if (!isOpacityMode) {
            tiles.clear();
            loadThumbnails();
            createMosaicBackground();
        }
    }

    private void loadThumbnails() {
        try {
            for (String path : imagePaths) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                final int REQUIRED_SIZE = 200;
                int width_tmp = options.outWidth, height_tmp = options.outHeight;
                int scale = 1;
                // The scale doubles until both sides fit in 200. A 3000×2000 image goes to
                // 1500×1000, then 750×500, then 375×250, then 187×125, giving inSampleSize 16.
                while (true) {
                    if (width_tmp <= REQUIRED_SIZE && height_tmp <= REQUIRED_SIZE) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = scale;
                Bitmap tile = BitmapFactory.decodeFile(path, options2);
                // A path that does not decode gives no tile; the mosaic is built from the others.
                if (tile == null) continue;
                // extractThumbnail centre-crops to a tileSize square. The try wraps the whole
                // loop, so one path that throws also skips every path after it.
                tiles.add(ThumbnailUtils.extractThumbnail(tile, tileSize, tileSize));
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the seek bar and paints all four tabs white; each caller then highlights its own tab.
     */
    private void resetTabColors() {
        seekBarLayout.setVisibility(View.GONE);
        // Default color for white color
        int defaultColor = R.color.white;
        imageIcon.setColorFilter(ContextCompat.getColor(this, defaultColor));
        imageLabel.setTextColor(ContextCompat.getColor(this, defaultColor));
        opacityIcon.setColorFilter(ContextCompat.getColor(this, defaultColor));
        opacityLabel.setTextColor(ContextCompat.getColor(this, defaultColor));
        saveIcon.setColorFilter(ContextCompat.getColor(this, defaultColor));
        saveLabel.setTextColor(ContextCompat.getColor(this, defaultColor));
        sizeIcon.setColorFilter(ContextCompat.getColor(this, defaultColor));
        sizeLabel.setTextColor(ContextCompat.getColor(this, defaultColor));
    }

    private void createMosaicBackground() {
        try {
            // Always 1000×1000 pixels whatever the screen size; as a background drawable it is
            // stretched to the layout's bounds.
            Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
            int col = 0;
            int row = 0;
            Random random = new Random();
            Canvas canvas = new Canvas(bitmap);
            Bitmap tile;
            // Draws gridSize rows of gridSize cells at tileSize steps. If tiles is empty,
            // nextInt(0) throws, the catch swallows it, and the old background stays.
            while (row < gridSize) {
                for (col = 0; col < gridSize; ++col) {
                    // Any thumbnail loadThumbnails made; after a failing path it made fewer
                    // than there are paths.
                    tile = tiles.get(random.nextInt(tiles.size()));
                    canvas.drawBitmap(tile, tileSize * col, tileSize * row, null);
                }
                ++row;
            }
            mainLayout.setBackground(new BitmapDrawable(this.getResources(), bitmap));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!isOpacityMode) {
            // Progress 0 gives a 5-cell grid of 200-pixel tiles, progress 75 gives 20 cells of 50
            // pixels, and progress 33 gives 11 cells of 90 pixels. That last one covers 990 pixels
            // and leaves a 10-pixel strip unfilled.
            gridSize = progress / 5 + 5;
            tileSize = 1000 / gridSize;
        } else {
            try {
                // Progress 80 gives alpha 0.8, the same value buildMosaic sets at start.
                mainImageView.setAlpha(progress / 100.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the io scheduler. It scales the capture to the picture's own pixel size and
     * overwrites the same file onCreate read. The flag argument is not read. A null return makes
     * RxJava's map signal an error, so the observer shows the error toast.
     */
    private Bitmap saveScaledBitmap(Bitmap source, Boolean value) throws Throwable {
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(source, originalBitmap.getWidth(), originalBitmap.getHeight(), true);
            if (scaled != null) {
                try {
                    String directory = this.util.getImageDirectory();
                    File file = new File(directory, AppConstants.IMAGE_FILE_NAME + ".png");
                    file.createNewFile();
                    // The PNG is encoded fully in memory before the file is opened, so an encoding
                    // failure leaves the old file as it was. PNG is lossless and ignores the
                    // quality value.
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                    byte[] bytes = byteStream.toByteArray();
                    try (FileOutputStream fileStream = new FileOutputStream(file)) {
                        fileStream.write(bytes);
                        fileStream.flush();
                    }
                    return scaled;
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Wrapping the work in map over just(TRUE) delays it until subscription, so it runs on
     * whichever scheduler subscribeOn gives it.
     */
    private Observable<Bitmap> createBitmapObservable(Bitmap source) {
        return Observable.just(Boolean.TRUE).map((value) -> saveScaledBitmap(source, value));
    }

    /**
     * Writes WwjFinalActivity.finalBitmap to the shared image file, or writes nothing if it is
     * null. It returns TRUE even then, and after an IOException, so going back still finishes the
     * screen.
     */
    private Boolean saveFinalBitmap(Boolean value) throws Throwable {
        if (WwjFinalActivity.finalBitmap != null) {
            try {
                String directory = this.util.getImageDirectory();
                File file = new File(directory, AppConstants.IMAGE_FILE_NAME + ".png");
                file.createNewFile();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                WwjFinalActivity.finalBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteStream);
                byte[] bytes = byteStream.toByteArray();
                try (FileOutputStream fileStream = new FileOutputStream(file)) {
                    fileStream.write(bytes);
                    fileStream.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return Boolean.TRUE;
    }

    private Observable<Boolean> createSaveObservable() {
        return Observable.just(Boolean.TRUE).map((value) -> this.saveFinalBitmap(value));
    }

    /**
     * Shows the loader, then saves on an io thread and delivers the result on the main thread to
     * createBitmapObserver.
     */
    private void saveMosaic(Bitmap source) {
        this.util.showLoading(this.getString(R.string.please_wait));
        DisposableObserver<Bitmap> observer = this.createBitmapObserver();
        this.createBitmapObservable(source).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.bitmapDisposables.add(observer);
    }

    private DisposableObserver<Bitmap> createBitmapObserver() {
        return new DisposableObserver<Bitmap>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                util.hideLoading();
                util.showToast(MosaicActivity.this.getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Bitmap bitmap) {
                util.hideLoading();
                if (!bitmap.isRecycled()) {
                    if (resultListener != null) {
                        resultListener.onBitmapReady(bitmap);
                    }
                    MosaicActivity.this.finish();
                }
            }
        };
    }

    private DisposableObserver<Boolean> createSaveObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                util.hideLoading();
                util.showToast(MosaicActivity.this.getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean result) {
                util.hideLoading();
                MosaicActivity.this.finish();
            }
        };
    }

    /**
     * super is not called, so back does not close the screen at once; the save observer finishes
     * it once the write completes.
     */
    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    private void saveAndFinish() {
        util.showLoading(getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = this.createSaveObserver();
        this.createSaveObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        this.saveDisposables.add(observer);
    }

    /**
     * Alpha is set in its own try, so the picture turns semi-transparent even if the mosaic fails,
     * letting the tiles show through it.
     */
    private void buildMosaic() {
        try {
            this.loadThumbnails();
            this.createMosaicBackground();
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        try {
            mainImageView.setAlpha(0.8f);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_mosaic);
        util = new AppUtils(this);
        util.logScreen("Mosaic Activity");

        // Initialize views
        mainLayout = findViewById(R.id.relativeMain);
        mainImageView = findViewById(R.id.imageViewMain);
        seekBar = findViewById(R.id.seekBar);
        galleryLayout = findViewById(R.id.linearGallery);
        opacityLayout = findViewById(R.id.linearOpacity);
        sizeLayout = findViewById(R.id.linearSize);
        saveLayout = findViewById(R.id.linearSave);
        imageIcon = findViewById(R.id.imageViewImage);
        opacityIcon = findViewById(R.id.imageViewOpacity);
        sizeIcon = findViewById(R.id.imageViewSize);
        saveIcon = findViewById(R.id.imageViewSave);
        imageLabel = findViewById(R.id.textViewImage);
        opacityLabel = findViewById(R.id.textViewOpacity);
        sizeLabel = findViewById(R.id.textViewSize);
        saveLabel = findViewById(R.id.textViewSave);
        seekBarLayout = findViewById(R.id.relativeSeekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Load image
        String path = new File(util.getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png").getPath();
        if (!path.isEmpty()) {
            Bitmap bitmap = null;
            try {
                // Decoded at full size. A missing or unreadable file gives null, which leads to
                // the toast and finish below.
                bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // Only its width and height are used later, as the target size in
                // saveScaledBitmap.
                originalBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                mainImageView.setImageBitmap(bitmap);
                // The area spans the screen width in the picture's shape, so the capture on save
                // holds the picture and nothing else.
                mainLayout.getLayoutParams().height = (int) (bitmap.getHeight() * (double) getResources().getDisplayMetrics().widthPixels / bitmap.getWidth());
            } else {
                util.showToast(getString(R.string.image_invalid));
                // finish does not return from onCreate, so the rest of setup still runs.
                finish();
            }
        } else {
            util.showToast(getString(R.string.image_invalid));
            finish();
        }

        // Build mosaic
        this.imagePaths = WwjFinalActivity.selectedImagePaths;
        buildMosaic();

        // Tab click listeners
        saveLayout.setOnClickListener(view -> onSaveClick(view));
        galleryLayout.setOnClickListener(view -> onGalleryClick(view));
        opacityLayout.setOnClickListener(view -> onOpacityClick(view));
        sizeLayout.setOnClickListener(view -> this.onSizeClick(view));

        // Load banner AD
        loadBannerAd();
    }

    private void onOpacityClick(View view) {
        isOpacityMode = true;
        resetTabColors();
        opacityIcon.setColorFilter(ContextCompat.getColor(this, R.color.textLightIndigo));
        opacityLabel.setTextColor(ContextCompat.getColor(this, R.color.textLightIndigo));
        seekBarLayout.setVisibility(View.VISIBLE);
    }

    private void onSizeClick(View view) {
        isOpacityMode = false;
        resetTabColors();
        sizeIcon.setColorFilter(ContextCompat.getColor(this, R.color.textLightIndigo));
        sizeLabel.setTextColor(ContextCompat.getColor(this, R.color.textLightIndigo));
        seekBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Captures mainLayout at its current size, so the saved image is the mosaic background with
     * the semi-transparent picture over it.
     */
    private void onSaveClick(View view) {
        try {
            resetTabColors();
            saveMosaic(AppUtils.getBitmapFromView(mainLayout, mainLayout.getWidth(), mainLayout.getHeight()));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * The new selection comes back through onActivityResult, which rebuilds the mosaic.
     */
    private void onGalleryClick(View view) {
        openGallery();
        resetTabColors();
        imageIcon.setColorFilter(ContextCompat.getColor(this, R.color.textLightIndigo));
        imageLabel.setTextColor(ContextCompat.getColor(this, R.color.textLightIndigo));
    }

    /**
     * Clears the shared selections, so the next time this screen opens it starts with no picked
     * images, and drops any pending save.
     */
    @Override
    protected void onDestroy() {
        try {
            if (this.adView != null) {
                this.adView.destroy();
            }

            super.onDestroy();
            this.util.hideLoading();
            WwjFinalActivity.selectedImageUris = new ArrayList<>();
            WwjFinalActivity.selectedImagePaths = new ArrayList<>();
            this.saveDisposables.dispose();
            this.bitmapDisposables.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }

    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }

        super.onPause();
    }

    private void loadBannerAd() {
        try {
            LinearLayout bannerContainer = findViewById(R.id.banner_container);
            this.adView = new AdView(this);
            this.adView.setAdUnitId(this.getString(R.string.banner_google));
            bannerContainer.addView(this.adView);
            AdSize adSize = AppUtils.getAdSize(this);
            this.adView.setAdSize(adSize);
            this.adView.loadAd(AppUtils.getAdRequest());
            this.adView.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private void openGallery() {
        // Requires between 2 and 9 images and preselects the previous pick from
        // WwjFinalActivity.selectedImageUris.
        FishBun.with(this).setImageAdapter(new GlideAdapter()).setMaxCount(9).setMinCount(2).setPickerSpanCount(4).setActionBarColor(Color.parseColor("#000000"), Color.parseColor("#000000"), false).setActionBarTitleColor(Color.parseColor("#FFFFFF")).g(true).b(true).setSelectedImages(WwjFinalActivity.selectedImageUris).k(false).setAllViewTitle("Gallery").setActionBarTitle("Gallery").textOnImagesSelectionLimitReached("You can't select any more.").textOnNothingSelected("Please select 2 or more images").startAlbum();
        overridePendingTransition(R.anim.anim_slideinleft, R.anim.anim_slideoutleft);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After select images from gallery
        if (resultCode == Activity.RESULT_OK && requestCode == FishBun.FISHBUN_REQUEST_CODE) {
            if (data != null) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra(FishBun.INTENT_PATH);
                ArrayList<String> paths = new ArrayList<>();
                if (uris != null && uris.size() > 0) {
                    for (int i = 0; i < uris.size(); ++i) {
                        try {
                            // A URI whose path lookup throws is skipped, and the rest are still
                            // used.
                            paths.add(AppUtils.getFilePath(MosaicActivity.this, uris.get(i)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Rebuilds only when at least one path came back, using the current gridSize and
                // tileSize. The URIs are stored so the next picker opens with them preselected.
                if (!AppUtils.isNullOrEmpty(paths)) {
                    tiles.clear();
                    WwjFinalActivity.selectedImageUris = uris;
                    imagePaths = paths;
                    buildMosaic();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
