/*
 * Lets the user apply a remote art effect to the shared working image and save the result back
 * over that image. At creation it copies and decodes the working image, fits it to 960 pixels on
 * its longer side, and keeps a Base64 JPEG of a padded copy in encodedImage. It also fetches the
 * effect list into artEffects for a horizontal list. An unlocked effect, or a locked one unlocked
 * by a rewarded video, posts encodedImage to the effect's URL on an IO thread. Glide then
 * downloads the named output file into resultBitmap, and only after that does the save button
 * write it and notify artListener. Back writes WwjFinalActivity.finalBitmap to the same file
 * instead.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.MyApplication;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners.ArtResultListener;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.ArtApiClient;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtEffect;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtEffectsData;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ArtModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WwjArtActivity extends AppCompatActivity {

    /**
     * Effect id held across the reward flow: set just before the rewarded ad is shown, read by the
     * reward and dismiss callbacks, then reset to "0". Being static, it is shared by every
     * instance of this activity.
     */
    private static String selectedArtId = "0";
    private AppUtils appUtils;
    private RecyclerView effectsRecyclerView;
    private ArtEffectsAdapter effectsAdapter;
    private ImageView artImageView;
    private RewardedAd rewardedAd;
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    /**
     * Base64 JPEG built by scaleSourceBitmap and sent as the upload value; it stays null if no
     * source bitmap was decoded.
     */
    private String encodedImage;
    private String artUrl;
    /**
     * The file name returned by the upload is appended to this to form the download URL of the
     * result.
     */
    private String artFileBaseUrl;
    /**
     * Static, so a listener set through setArtListener outlives the activity instance that set it;
     * it receives resultBitmap after a successful save.
     */
    public static ArtResultListener artListener;
    private AdView bannerAd;
    private Dialog applyingDialog;
    /**
     * These three views live in the applying dialog and stay null until showApplyingDialog builds
     * it, which happens only when a native ad is loaded; the callbacks null-check them.
     */
    private LinearLayout progressLayout;
    private RelativeLayout okLayout;
    private TextView messageView;
    /**
     * Replaced wholesale by loadArtEffects; the adapter and the reward-dismiss lookup both index
     * into whichever list is current.
     */
    private List<ArtEffect> artEffects = new ArrayList<>();
    /**
     * Becomes true only once a result bitmap has been downloaded and shown, and gates the save
     * button.
     */
    private boolean artApplied = false;
    /**
     * Each background pipeline gets its own container so onDestroy can dispose all three and drop
     * results that arrive after the activity is gone.
     */
    private final CompositeDisposable artSaveDisposables = new CompositeDisposable();
    private final CompositeDisposable uploadDisposables = new CompositeDisposable();
    private final CompositeDisposable finishDisposables = new CompositeDisposable();
    /**
     * Unlocks whatever id selectedArtId holds when the reward is granted, which is why that id is
     * stored before the ad is shown.
     */
    private final OnUserEarnedRewardListener rewardCallback = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            appUtils.unlockItem(selectedArtId);
        }
    };
    /**
     * Filled asynchronously by loadNativeAds; while it is null, applying an effect falls back to a
     * plain loading indicator instead of the ad dialog.
     */
    private NativeAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_art);
        appUtils = new AppUtils(this);
        appUtils.logScreen("Art Activity");
        loadRewardAd();
        artImageView = findViewById(R.id.imageViewArt);
        LinearLayout saveLayout = findViewById(R.id.linearSave);
        effectsRecyclerView = findViewById(R.id.recyclerView);
        LinearLayout bannerAdView = findViewById(R.id.banner_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_google));
        bannerAdView.addView(bannerAd);
        loadBannerAd();
        reloadNativeAd();
        // The results folder URL is built before the empty check, so with an empty art_url it is
        // only the folder value and goes unused because the activity finishes.
        artUrl = MyApplication.remoteConfig.getString("art_url");
        artFileBaseUrl = artUrl + AppUtils.getConfigValue("art_output_file_link_key_folder");
        if (artUrl.isEmpty()) {
            appUtils.showToast(getString(R.string.art_effect_down));
            finish();
        } else {
            // Hidden again by every branch of the loadArtEffects callbacks.
            appUtils.showLoading(getString(R.string.please_wait));
            loadArtEffects();
            String imagePath = appUtils.getImageDirectory() + AppConstants.IMAGE_FILE_NAME + ".png";
            // Strips the directory and the last extension: a path ending in /abc.png yields abc. A
            // name whose only dot is at index 0 is kept whole because dPos must be above 0.
            String fileId = imagePath.substring(imagePath.lastIndexOf('/') + 1);
            int dPos = fileId.lastIndexOf(".");
            if (dPos > 0) {
                fileId = fileId.substring(0, dPos);
            }
            // copyImage returns the copy's path; a null or empty result ends the activity.
            String destPath = appUtils.copyImage(imagePath, fileId);
            if (AppUtils.isNullOrEmpty(destPath)) {
                appUtils.showToast(getString(R.string.image_invalid));
                finish();
            } else {
                Bitmap srcBitmap = BitmapFactory.decodeFile(destPath);
                if (srcBitmap == null) {
                    appUtils.showToast(getString(R.string.image_invalid));
                    finish();
                } else {
                    // Scaling to the bitmap's own width and height yields a filtered copy at the
                    // original size.
                    sourceBitmap = Bitmap.createScaledBitmap(srcBitmap, srcBitmap.getWidth(), srcBitmap.getHeight(), true);
                }
            }
            // Called from onCreate, which is already on the main thread, so runOnUiThread runs
            // scaleSourceBitmap at once; its exceptions and out-of-memory errors therefore reach
            // this catch. If decoding failed above, sourceBitmap is null and nothing happens.
            try {
                runOnUiThread(this::scaleSourceBitmap);
            } catch (Exception | OutOfMemoryError e){
                e.printStackTrace();
                appUtils.showToast(getString(R.string.something_went_wrong));
                finish();
            }
        }

        // Registered on every path, including those that have already called finish.
        saveLayout.setOnClickListener(this::onApplyClick);
    }

    /**
     * Binds the outer artEffects list. Each thumbnail is a drawable looked up by the effect's
     * value with '-' turned into '_', so a value like oil-paint resolves to oil_paint.
     */
    private class ArtEffectsAdapter extends RecyclerView.Adapter<ArtEffectsAdapter.ArtViewHolder> {

        @NonNull
        @Override
        public ArtViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.wwjitem_art, viewGroup, false);
            return new ArtViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ArtViewHolder holder, int position) {
            try {
                holder.imageView.setImageResource(getResources().getIdentifier(artEffects.get(position).getArtValue().replace("-", "_"),
                        "drawable", getPackageName()));
                // The lock overlay shows for any effect appUtils does not report as unlocked.
                if (appUtils.isUnlocked(artEffects.get(position).getId())) {
                    holder.lockedView.setVisibility(View.GONE);
                } else {
                    holder.lockedView.setVisibility(View.VISIBLE);
                }
                // The listener captures the position at bind time and passes it through to the
                // dialog and reward flow.
                holder.imageView.setOnClickListener(v -> onEffectClick(position, v));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return artEffects.size();
        }

        class ArtViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            RelativeLayout lockedView;
            ArtViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                lockedView = itemView.findViewById(R.id.relativeLocked);
            }
        }

        //Show unlock alert dialog
        private void onEffectClick(final int position, View v) {
            if (appUtils.isUnlocked(artEffects.get(position).getId())){
                applyArtValue(artEffects.get(position).getArtValue());
            } else {
                //show unlock dialog
                final Dialog dialog = new Dialog(WwjArtActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.wwjlayout_dialog);

                ImageView iv_cancel = dialog.findViewById(R.id.iv_cancel);
                ImageView iv_feature = dialog.findViewById(R.id.iv_feature);
                TextView tv_title = dialog.findViewById(R.id.tv_title);
                TextView tv_message = dialog.findViewById(R.id.tv_message);
                LinearLayout ll_watch = dialog.findViewById(R.id.ll_watch);

                String message;
                try {
                    iv_feature.setImageResource(getResources().getIdentifier(artEffects.get(position).getArtValue().replace("-", "_"),
                            "drawable", getPackageName()));
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                message = getString(R.string.watch_a_video) +" "+ getString(R.string.art_effect);
                String title = getString(R.string.unlock) +" "+ getString(R.string.art_effect);
                tv_message.setText(message);
                tv_title.setText(title);

                iv_cancel.setOnClickListener(v1 -> {
                    if (dialog.isShowing())
                        dialog.dismiss();
                });

                ll_watch.setOnClickListener(view -> onWatchVideoClick(dialog, position, view));

                dialog.show();
            }
        }

        //Show reward video and unlock item, apply filter
        private void onWatchVideoClick(Dialog dialog, int position, View v) {
            if (dialog.isShowing())
                dialog.dismiss();
            if (appUtils.isNetworkAvailable()) {
                if (rewardedAd != null) {
                    selectedArtId = artEffects.get(position).getId();
                    rewardedAd.show(WwjArtActivity.this, rewardCallback);
                } else {
                    loadRewardAd();
                    appUtils.showToast(getString(R.string.no_video_available));
                }
            } else {
                appUtils.showToast(getString(R.string.no_internet));
            }
        }
    }

    /**
     * Retrofit delivers both callbacks on the main thread, so they may touch views directly. Each
     * branch hides the loading indicator started in onCreate.
     */
    private void loadArtEffects(){
        artEffects = new ArrayList<>();
        Call<ArtEffectsData> call = appUtils.apiService.GetArtEffects(AppUtils.apiKey);
        call.enqueue(new Callback<ArtEffectsData>() {
                  @Override
                  public void onFailure(@NonNull Call<ArtEffectsData> call, @NonNull Throwable t) {
                      appUtils.hideLoading();
                      appUtils.showToast(getString(R.string.something_went_wrong));
                  }

                  @Override
                  public void onResponse(@NonNull Call<ArtEffectsData> call, @NonNull Response<ArtEffectsData> response) {
                      try {
                          // Only a response code of "1" is treated as success. A null body throws
                          // here and falls into the catch, which reports a generic error.
                          if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                              artEffects = new ArrayList<>();
                              artEffects = response.body().getArtEffects();
                              // The adapter and layout manager are attached only when the list has
                              // items; an empty list leaves the RecyclerView without an adapter.
                              if (artEffects != null && artEffects.size() > 0) {
                                  effectsAdapter = new ArtEffectsAdapter();
                                  effectsRecyclerView.setAdapter(effectsAdapter);
                                  effectsRecyclerView.setLayoutManager(new LinearLayoutManager(WwjArtActivity.this, RecyclerView.HORIZONTAL, false));
                              }
                              appUtils.hideLoading();
                          } else {
                              appUtils.hideLoading();
                              appUtils.showToast(response.body().getResponseMsg());
                          }
                      } catch (Exception e) {
                          e.printStackTrace();
                          appUtils.hideLoading();
                          appUtils.showToast(getString(R.string.something_went_wrong));
                      }
                  }
              });
    }

    /**
     * The effect's value doubles as the id placed in the upload URL.
     */
    private void applyArtValue(String artValue) {
        try {
            uploadAndApply(encodedImage, artValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog or loading indicator first, then runs uploadArt on an IO thread and
     * delivers its link on the main thread.
     */
    private void uploadAndApply(String imageString, String artId) {
        showApplyingDialog();
        DisposableObserver<String> observer = createUploadObserver();
        createUploadObservable(imageString, artId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        uploadDisposables.add(observer);
    }

    /**
     * onNext gets the output file name from uploadArt. An empty name or the literal "error" means
     * failure; otherwise Glide fetches artFileBaseUrl plus that name as a bitmap.
     */
    private DisposableObserver<String> createUploadObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // Unlike showArtNotApplied, this path leaves the applying dialog's views as they
                // are.
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(final String s) {
                if (AppUtils.isNullOrEmpty(s)){
                    showArtNotApplied();
                } else {
                    if (s.equalsIgnoreCase("error")) {
                        showArtNotApplied();
                    } else {
                        try {
                            Glide.with(WwjArtActivity.this)
                                    .asBitmap()
                                    .load(artFileBaseUrl + s)
                                    .into(new CustomTarget<Bitmap>() {
                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }

                                        @Override
                                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                            showArtNotApplied();
                                        }

                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            // Copies the Glide bitmap to a mutable one, then drops
                                            // its top 32 rows: a 960x1022 download becomes
                                            // 960x990, starting at y = 32.
                                            Bitmap tempBitmap = resource.copy(resource.getConfig(), true);
                                            Bitmap bitmap = Bitmap.createBitmap(tempBitmap,
                                                    0, 32, tempBitmap.getWidth(),
                                                    tempBitmap.getHeight() - 32);
                                            artImageView.setImageBitmap(bitmap);
                                            resultBitmap = null;
                                            resultBitmap = bitmap;
                                            appUtils.hideLoading();
                                            // Marks the effect as applied and switches the dialog
                                            // from progress to its OK state, if the dialog was
                                            // built.
                                            artApplied = true;
                                            if (progressLayout != null && okLayout != null) {
                                                progressLayout.setVisibility(View.GONE);
                                                okLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showArtNotApplied();
                        }
                    }
                }
            }
        };
    }

    /**
     * onNext finishes whatever Boolean arrives. On error the activity stays open with a toast.
     */
    private DisposableObserver<Boolean> createFinishObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(Boolean s) {
                appUtils.hideLoading();
                finish();
            }
        };
    }

    /**
     * onNext gets the written path. saveResultImage returns null when there is no result bitmap,
     * and RxJava 3 turns a null from map into a NullPointerException, so that case arrives at
     * onError instead.
     */
    private DisposableObserver<String> createSaveObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                appUtils.hideLoading();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(final String s) {
                appUtils.hideLoading();
                if (!s.equalsIgnoreCase("")){
                    if (artListener!=null) artListener.onArtApplied(resultBitmap);
                    finish();
                }
            }
        };
    }

    /**
     * The Boolean is only a trigger; the map body runs on whichever scheduler the caller
     * subscribes on, here Schedulers.io().
     */
    private Observable<String> createUploadObservable(String imageString, String artId) {
        return Observable.just(Boolean.TRUE)
                .map(aBoolean -> uploadArt(imageString, artId, aBoolean));
    }

    private Observable<Boolean> createSaveObservable() {
        return Observable.just(Boolean.TRUE)
                .map(this::saveFinalImage);
    }

    private Observable<String> createSavePathObservable() {
        return Observable.just(Boolean.TRUE)
                .map(this::saveResultImage);
    }

    /**
     * Sends one form value, named by a config key and holding the Base64 image, to artUrl + artId
     * + a configured suffix. It returns the configured link field of the JSON reply; optString
     * gives "" when that field is absent. Any exception becomes "error", which the upload observer
     * treats as not applied.
     */
    private String uploadArt(String encodedImage, String artId, Boolean a) throws Throwable {
        ArrayList<ArtModel> values = new ArrayList<>();
        values.add(new ArtModel(AppUtils.getConfigValue("art_file_to_upload_key"), encodedImage));
        String link;
        try {
            ArtApiClient client = new ArtApiClient();
            String url = artUrl + artId + AppUtils.getConfigValue("art_url_key");
            JSONObject jsonObject = client.requestArtJson(url, values);
            link = jsonObject.optString(AppUtils.getConfigValue("art_output_file_link_key"));
        } catch (Exception e) {
            e.printStackTrace();
            link = "error";
        }
        return link;
    }

    /**
     * Writes WwjFinalActivity.finalBitmap as PNG to the working image file, a no-op when it is
     * null. IOExceptions are only logged and every normal path returns true, so the finish
     * observer closes the activity even when the write failed.
     */
    private Boolean saveFinalImage(Boolean b) throws Throwable {
        if (WwjFinalActivity.finalBitmap != null) {
            try {
                String path = appUtils.getImageDirectory();
                File outputFile = new File(path, AppConstants.IMAGE_FILE_NAME + ".png");
                outputFile.createNewFile();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 is ignored by compress.
                WwjFinalActivity.finalBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] byteArray = stream.toByteArray();
                try (FileOutputStream file = new FileOutputStream(outputFile)) {
                    file.write(byteArray);
                    file.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Targets the same file as saveFinalImage and overwrites it. Returns null when there is no
     * result bitmap. A failed write is rethrown, so the save observer reports it.
     */
    private String saveResultImage(Boolean b) throws Throwable {
        String resultPath = null;
        if (resultBitmap != null) {
            try {
                String path = appUtils.getImageDirectory();
                File outputFile = new File(path, AppConstants.IMAGE_FILE_NAME + ".png");
                // The path is recorded before writing, but a failed write rethrows, so the
                // observer never receives it.
                resultPath = outputFile.getPath();
                outputFile.createNewFile();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byte[] byteArray = stream.toByteArray();
                try (FileOutputStream file = new FileOutputStream(outputFile)) {
                    file.write(byteArray);
                    file.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return resultPath;
    }

    /**
     * Fits the longer side to 960 with integer math. A 3000x2000 image gives 960x640, and
     * 2000x3000 gives 640x960; a square goes through the else branch and gives 960x960.
     */
    private void scaleSourceBitmap() {
        if (sourceBitmap != null) {
            int pad = 30;
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            int factor = 960;
            int width, height;
            if (w > h) {
                width = 960;
                height = factor * h / w;
            } else {
                width = factor * w / h;
                height = 960;
            }

            // First stretches to width by height+30 (960x670 in the example), then makes a mutable
            // ARGB_8888 copy for the canvas.
            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height + pad, false);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            // sourceBitmap is rescaled from the stretched copy back to width by height, and this
            // is what the user sees.
            sourceBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            artImageView.setImageBitmap(sourceBitmap);
            // Draws sourceBitmap 30 pixels down, so the padded bitmap's rows 30 to height+29 hold
            // the image and its top 30 rows keep the stretched content.
            canvas.drawBitmap(sourceBitmap, 0, pad, null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output; this string is the upload
            // payload.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
    }

    /** Ends the wait with the failure message and the dialog's not-applied state. */
    private void showArtNotApplied() {
        appUtils.hideLoading();
        appUtils.showToast(getString(R.string.something_went_wrong));
        // With no dialog built, only the loading indicator is hidden and the toast shown.
        if (progressLayout != null && okLayout != null) {
            progressLayout.setVisibility(View.GONE);
            okLayout.setVisibility(View.VISIBLE);
            messageView.setText(R.string.art_not_applied);
        }
    }

    /**
     * Saving is offered only after an effect has been applied; before that the user is prompted to
     * add one.
     */
    private void onApplyClick(View v) {
        if (artApplied){
            try {
                saveArt();
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            appUtils.showToast(getString(R.string.please_add_art));
        }
    }

    /**
     * AdLoader callback; each loaded ad replaces the held reference.
     */
    private void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * Dismisses the dialog, destroys the ad it showed and starts loading a fresh one. Until that
     * arrives, nativeAd is null and the next apply uses the plain loading indicator.
     */
    private void onDialogOkClick(View v) {
        if (applyingDialog.isShowing()) {
            applyingDialog.dismiss();
            nativeAd.destroy();
            nativeAd = null;
            reloadNativeAd();
        }
    }

    public void setArtListener(ArtResultListener artListener) {
        WwjArtActivity.artListener = artListener;
    }

    /**
     * Does not call super: leaving goes through saveAndFinish, which writes finalBitmap first and
     * finishes in the finish observer.
     */
    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    /**
     * A new dismiss callback is built on each call, but a load starts only when no ad is held.
     */
    private void loadRewardAd() {
        FullScreenContentCallback adCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Clears the shown ad at once, since a rewarded ad is shown once and the next one
                // is loaded at the end of this callback.
                rewardedAd = null;
                // When the reward was earned, the list is refreshed to update lock overlays, and
                // the effect whose id matches (ignoring case, last match winning) is applied.
                if (appUtils.isRewardEarned(selectedArtId)) {
                    if (effectsAdapter != null)
                        effectsAdapter.notifyDataSetChanged();
                    String artValue = null;
                    for (int j=0; j<artEffects.size(); j++) {
                        if (selectedArtId.equalsIgnoreCase(artEffects.get(j).getId()))
                            artValue = artEffects.get(j).getArtValue();
                    }
                    if (artValue!=null && !artValue.isEmpty())
                    applyArtValue(artValue);
                }
                selectedArtId = "0";
                loadRewardAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {

            }
        };
        if (rewardedAd == null) {
            RewardedAd.load(this, getString(R.string.reward_ad_id), AppUtils.getAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAdInstance) {
                    rewardedAd = rewardedAdInstance;
                    rewardedAd.setFullScreenContentCallback(adCallback);
                }
            });
        }
    }

    /**
     * Sizes the banner through AppUtils before loading; a NullPointerException along the way is
     * logged and the banner stays unloaded.
     */
    private void loadBannerAd () {
        try {
            AdSize adSize = AppUtils.getAdSize(WwjArtActivity.this);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(AppUtils.getAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void reloadNativeAd() {
        loadNativeAds();
    }

    /**
     * Back-press path: writes finalBitmap on an IO thread, then the finish observer closes the
     * activity.
     */
    private void saveAndFinish() {
        appUtils.showLoading(getString(R.string.please_wait));
        DisposableObserver<Boolean> observer = createFinishObserver();
        createSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        finishDisposables.add(observer);
    }

    /**
     * Save-button path: writes resultBitmap on an IO thread, then the save observer notifies
     * artListener and finishes.
     */
    private void saveArt() {
        appUtils.showLoading(getString(R.string.please_wait));
        DisposableObserver<String> observer = createSaveObserver();
        createSavePathObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        artSaveDisposables.add(observer);
    }

    /**
     * Builds the non-cancelable applying dialog with the native ad when one is held, and caches
     * its progress, OK and message views for the upload callbacks. If building fails, the
     * exception is only logged and no loading indicator is shown.
     */
    @SuppressLint("InflateParams")
    private void showApplyingDialog() {
        if (nativeAd!=null) {
            try {
                applyingDialog = new Dialog(WwjArtActivity.this);
                applyingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                applyingDialog.setCancelable(false);
                applyingDialog.setContentView(R.layout.wwjdialog_art_applying);

                FrameLayout frameAd = applyingDialog.findViewById(R.id.frameAd);
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.wwjad_unified_start_screen, null);
                appUtils.populateNativeAdView(nativeAd, adView);
                frameAd.removeAllViews();
                frameAd.addView(adView);

                progressLayout = applyingDialog.findViewById(R.id.linearProgress);
                okLayout = applyingDialog.findViewById(R.id.linearOk);
                messageView = applyingDialog.findViewById(R.id.textViewMessage);

                Button buttonOk = applyingDialog.findViewById(R.id.buttonOk);
                buttonOk.setOnClickListener(this::onDialogOkClick);
                applyingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appUtils.showLoading(getString(R.string.applying_art));
        }
    }

    /**
     * Requests one native ad with video not muted at start; the result arrives in setNativeAd.
     */
    public void loadNativeAds() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_unit_id));
            builder.forNativeAd(this::setNativeAd);
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader = builder.build();
            adLoader.loadAd(AppUtils.getAdRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the banner and disposes all three pipelines, so upload or save results that arrive
     * later reach no observer.
     */
    @Override
    protected void onDestroy () {
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            super.onDestroy();
            artApplied = false;
            appUtils.hideLoading();
            artSaveDisposables.dispose();
            finishDisposables.dispose();
            uploadDisposables.dispose();
        } catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onPause() {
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
