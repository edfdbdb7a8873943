/*
 * Decodes the working picture from the shared image file, then lets the user pick a texture from a
 * horizontal list and set its opacity with a seek bar. textureAlpha is shared by the seek bar and
 * the list, so a newly picked texture keeps the current opacity. The save button runs the
 * capture-and-scale step on an io thread, then on the main thread hands the result to the static
 * editorCallback and finishes. Pressing back instead rewrites the same file from
 * WwjFinalActivity.finalBitmap on an io thread and finishes once that write reports back.
 * onDestroy disposes both pending streams.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.BitmapCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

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

/**
 * Lays a semi-transparent texture over the final editor's working picture. On save, it captures
 * the combined layout, scales it back to the source size and writes it as a PNG.
 */
public class WwjTextureActivity extends AppCompatActivity {

    /**
     * Filled by getDrawableIds("texture") in onCreate; a list position indexes both the thumbnail
     * shown and the overlay applied on tap.
     */
    private final ArrayList<Integer> textureIds = new ArrayList<>();

    /**
     * Overlay view whose image, visibility and alpha are changed by the list and the seek bar.
     */
    private ImageView textureImage;
    /**
     * Hidden by captureAndSave before capturing and shown again only if the capture throws.
     */
    private RelativeLayout seekBarLayout;
    /**
     * Captured in full on save; onCreate sets its height from the picture's aspect ratio.
     */
    private RelativeLayout mainLayout;
    private AppUtils appHelper;

    /**
     * Opacity as a percent; 25 matches the 0.25 alpha set in onCreate, and applyTexture divides it
     * by 100, so 40 gives 0.4.
     */
    private int textureAlpha = 25;

    /**
     * Only its width and height are read later, by scaleAndWriteBitmap, as the size the capture is
     * scaled back to; it stays null when the file does not decode.
     */
    private Bitmap scaledBitmap;
    private AdView bannerAd;

    /**
     * Static and set elsewhere; receives the saved bitmap on the main thread just before the
     * screen finishes. When null, the hand-off is skipped but the screen still finishes.
     */
    public static BitmapCallback editorCallback;

    /**
     * Separate containers for the save stream and the back-press stream, both disposed in
     * onDestroy so a late result is not delivered to their observers.
     */
    private final CompositeDisposable bitmapDisposables = new CompositeDisposable();
    private final CompositeDisposable flagDisposables = new CompositeDisposable();

    /**
     * Binds each texture id to a thumbnail and applies that texture as the overlay when its
     * thumbnail is tapped; the item count follows textureIds.
     */
    private class TextureAdapter extends RecyclerView.Adapter<TextureAdapter.TextureViewHolder> {

        @NonNull
        @Override
        public TextureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rootView = inflater.inflate(R.layout.wwjitem_texture, parent, false);
            return new TextureViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull final TextureViewHolder holder, final int position) {
            // Both listener methods return false, so Glide goes on with its own failure and
            // display handling; DiskCacheStrategy.ALL keeps source and decoded data on disk for
            // later rebinds.
            Glide.with(WwjTextureActivity.this)
                    .load(textureIds.get(position))
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            return false;
                        }
                    }).apply(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)).into(holder.textureImage);

            // The bound position is captured by the lambda and used to look up the texture when
            // tapped.
            holder.textureImage.setOnClickListener(view -> applyTexture(position, view));
        }

        @Override
        public int getItemCount() {
            return textureIds.size();
        }

        class TextureViewHolder extends RecyclerView.ViewHolder {

            ImageView textureImage;

            TextureViewHolder(@NonNull View itemView) {
                super(itemView);

                textureImage = itemView.findViewById(R.id.imageViewTexture);
            }

        }

        /**
         * Shows the overlay with the chosen texture at the current slider opacity; exceptions and
         * OutOfMemoryError are swallowed, leaving the overlay in whatever state it had reached.
         */
        private void applyTexture(int position, View v) {

            try {
                textureImage.setVisibility(View.VISIBLE);
                textureImage.setImageResource(textureIds.get(position));
                textureImage.setAlpha(textureAlpha / 100.0f);

            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wwjactivity_texture);

        appHelper = new AppUtils(WwjTextureActivity.this);
        appHelper.logScreen("Texture Activity");

        ImageView mainImage = findViewById(R.id.imageViewMain);
        seekBarLayout = findViewById(R.id.relativeSeekBar);

        // Fixed file path that both save methods below overwrite.
        String path = new File(appHelper.getImageDirectory(), AppConstants.IMAGE_FILE_NAME + ".png").getPath();

        if (!path.isEmpty()) {
            Bitmap main = BitmapFactory.decodeFile(path);

            if (main != null) {
                // Only this bitmap's dimensions are used later, as the target size when saving.
                scaledBitmap = Bitmap.createScaledBitmap(main, main.getWidth(), main.getHeight(), true);
                // For a 1000x1500 picture on a 1080-pixel-wide screen, the height set below is
                // 1500 * 1080 / 1000 = 1620.
                mainImage.setImageBitmap(main);
                // The area spans the screen width in the picture's shape, so the capture on save
                // holds the picture and nothing else.
                findViewById(R.id.relativeMain).getLayoutParams().height = (int) (main.getHeight() * (double) getResources().getDisplayMetrics().widthPixels / main.getWidth());
            } else {
                // finish() only schedules closing, so onCreate still runs to its end after this
                // toast.
                appHelper.showToast(getString(R.string.image_invalid));
                finish();
            }
        } else {
            appHelper.showToast(getString(R.string.image_invalid));
            finish();
        }

        textureIds.addAll(appHelper.getDrawableIds("texture"));

        mainLayout = findViewById(R.id.relativeMain);
        LinearLayout saveLayout = findViewById(R.id.linearSave);

        textureImage = findViewById(R.id.imageViewTexture);
        // Matches textureAlpha's starting value of 25.
        textureImage.setAlpha(0.25f);

        RecyclerView textureRecycler = findViewById(R.id.recyclerView);

        AppCompatSeekBar textureSeek = findViewById(R.id.seekbarTexture);

        textureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored so later texture picks reuse this opacity; progress 60 gives alpha 0.6.
                textureAlpha = progress;
                textureImage.setAlpha(progress / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // With no textures, the list gets neither an adapter nor a layout manager and shows
        // nothing.
        if (textureIds.size() > 0) {

            TextureAdapter tAdapter = new TextureAdapter();
            textureRecycler.setAdapter(tAdapter);

            LinearLayoutManager llmTexture = new LinearLayoutManager(WwjTextureActivity.this,
                    LinearLayoutManager.HORIZONTAL, false);
            textureRecycler.setLayoutManager(llmTexture);
        }

        // Save path: capture on the main thread, scale and write on io, then callback and finish
        // on the main thread.
        saveLayout.setOnClickListener(v -> captureAndSave(v));

        LinearLayout bannerContainer = findViewById(R.id.banner_container);

        // Created in code and added to the container first; loadBannerAd then sets its size and
        // request.
        bannerAd = new AdView(WwjTextureActivity.this);
        bannerAd.setAdUnitId(getString(R.string.banner_google));

        bannerContainer.addView(bannerAd);
        loadBannerAd();
    }

    /**
     * A NullPointerException from the size lookup or the load is swallowed, leaving the banner
     * without an ad.
     */
    private void loadBannerAd() {

        try {
            AdSize adSize = AppUtils.getAdSize(WwjTextureActivity.this);
            bannerAd.setAdSize(adSize);

            bannerAd.loadAd(AppUtils.getAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Hides the seek-bar panel, then captures mainLayout at its on-screen pixel size. The panel
     * stays hidden afterwards; a failed capture shows it again with a message.
     */
    private void captureAndSave(View v) {

        try {
            seekBarLayout.setVisibility(View.GONE);
            // The capture has mainLayout's on-screen pixel size, which scaleAndWriteBitmap later
            // scales to the picture's own size.
            Bitmap finalBitmap = AppUtils.getBitmapFromView(mainLayout, mainLayout.getWidth(), mainLayout.getHeight());
            saveBitmapAndFinish(finalBitmap);
        } catch (Exception | OutOfMemoryError ignored) {
            seekBarLayout.setVisibility(View.VISIBLE);
            appHelper.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Back-press exit: writeFinalBitmap runs on an io thread, then the observer hides the loader
     * and finishes on the main thread; the observer is kept for disposal in onDestroy.
     */
    private void saveAndFinish() {

        appHelper.showLoading(getString(R.string.please_wait));
        DisposableObserver<Boolean> flagObserver = createFlagObserver();

        buildSaveFlagObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(flagObserver);

        flagDisposables.add(flagObserver);
    }

    /**
     * The loader shown here is hidden by whichever observer callback runs, onNext or onError.
     */
    private void saveBitmapAndFinish(Bitmap bitmap) {

        appHelper.showLoading(getString(R.string.please_wait));
        DisposableObserver<Bitmap> bitmapObserver = createBitmapObserver();

        buildScaledBitmapObservable(bitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapObserver);

        bitmapDisposables.add(bitmapObserver);
    }

    private DisposableObserver<Boolean> createFlagObserver() {
        return new DisposableObserver<Boolean>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appHelper.hideLoading();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean isWritten) {

                // writeFinalBitmap returns true unless it throws something other than IOException,
                // so this path is the normal outcome.
                appHelper.hideLoading();
                finish();
            }
        };
    }

    private DisposableObserver<Bitmap> createBitmapObserver() {

        return new DisposableObserver<Bitmap>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                appHelper.hideLoading();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Bitmap bitmap) {

                appHelper.hideLoading();

                // A recycled result leaves the screen open with the loader hidden; otherwise
                // editorCallback gets the same bitmap that was written to the file.
                if (!bitmap.isRecycled()) {

                    if (editorCallback != null) {
                        editorCallback.onBitmapReady(bitmap);
                    }
                    finish();
                }
            }
        };
    }

    private Observable<Boolean> buildSaveFlagObservable() {

        // map calls writeFinalBitmap once, on the thread chosen by subscribeOn.
        return Observable.just(true).map(this::writeFinalBitmap);
    }

    private Observable<Bitmap> buildScaledBitmapObservable(Bitmap bitmap) {

        // When scaleAndWriteBitmap returns null, RxJava 3's map signals a NullPointerException, so
        // the observer's onError shows the failure toast.
        return Observable.just(true).map(dummy -> scaleAndWriteBitmap(bitmap, dummy));
    }

    /**
     * Writes to <image directory>/<AppConstants.IMAGE_FILE_NAME>.png, the same file scaleAndWriteBitmap
     * uses, so the later save replaces the earlier one. Nothing is written when finalBitmap is
     * null, and IOException is swallowed.
     */
    private Boolean writeFinalBitmap(final Boolean isTrue) {

        if (WwjFinalActivity.finalBitmap != null) {

            try {
                String fileLocation = appHelper.getImageDirectory();
                File imageFile = new File(fileLocation, AppConstants.IMAGE_FILE_NAME + ".png");
                // createNewFile returns false for an existing file, and the stream below truncates
                // it either way.
                imageFile.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The whole PNG is compressed into memory first, then written in one call.
                WwjFinalActivity.finalBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
                byte[] bitmapData = bos.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (IOException ignored) {
            }
        }

        return true;
    }

    private Bitmap scaleAndWriteBitmap(final Bitmap bitmap, final Boolean isTrue) {

        try {
            // Example: a 1080x1620 capture of a 1000x1500 picture is scaled back to 1000x1500. A
            // null scaledBitmap throws here, and the catch turns that into a null return.
            Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap, scaledBitmap.getWidth(), scaledBitmap.getHeight(), true);

            if (finalBitmap != null) {
                String fileLocation = appHelper.getImageDirectory();
                File imageFile = new File(fileLocation, AppConstants.IMAGE_FILE_NAME + ".png");
                imageFile.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
                byte[] bitmapData = bos.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }

                // Returned so the observer can pass the exact saved pixels on to editorCallback.
                return finalBitmap;
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it finishes only after the write's onNext.
        saveAndFinish();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs before hideLoading and the disposals, and any exception here is
        // swallowed, which also skips the steps after it.
        try {

            if (bannerAd != null) {
                bannerAd.destroy();
            }
            super.onDestroy();
            appHelper.hideLoading();

            flagDisposables.dispose();
            bitmapDisposables.dispose();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onPause() {
        // Forwards pause and resume to the banner so it follows the activity's lifecycle.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
