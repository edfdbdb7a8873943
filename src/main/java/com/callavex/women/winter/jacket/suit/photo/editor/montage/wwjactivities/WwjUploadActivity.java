/*
 * Shows the picture named by the "filePath" extra and publishes it in stages when the button is
 * tapped. An io-thread step copies the file under a millisecond timestamp name and decodes it into
 * decodedBitmap. On the main thread, addWatermarkAndSave stamps the app-name text, rewrites the
 * file as PNG and copies it again for upload. uploadImage sends that copy; on success, addPost
 * submits the returned URL with the description, fires uploadCallback, bumps the stored upload
 * count and finishes, opening WwjPostActivity first when "from" is "folder". Most failures before
 * addPost hide the loader and enable the button again for a retry.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.orm.SugarRecord;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.callbacks.UploadCallback;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.ResponseCodeModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wwjdbmodel.UserDetail;

public class WwjUploadActivity extends AppCompatActivity {

    /**
     * Disabled for the length of an attempt; the failure branches turn it back on.
     */
    private Button uploadButton;
    private EditText descriptionInput;

    private AppUtils appHelper;
    /**
     * Taken from the "filePath" extra and may be null; it is passed unchanged to copyImage on tap.
     */
    private String imagePath;
    /**
     * Compared case-insensitively with "folder" after addPost to decide whether WwjPostActivity
     * opens.
     */
    private String fromSource;
    /**
     * Static, so it outlives this screen; fired only after addPost gets response code "1".
     */
    public static UploadCallback uploadCallback;

    /**
     * Holds only the prepare stream's observer, so onDestroy's dispose does not reach Retrofit
     * calls already enqueued.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set only on addPost success and passed on as the "isUploaded" extra.
     */
    private boolean isUploaded = false;

    /**
     * Set by prepareImageFile from the timestamp-named copy. It stays null if that copy does not
     * decode, and the observer then skips watermarking and reports an invalid image.
     */
    private Bitmap decodedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwjactivity_upload);

        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");

        appHelper = new AppUtils(WwjUploadActivity.this);
        appHelper.logScreen("Upload Activity");

        uploadButton = findViewById(R.id.bt_upload);

        ImageView mainImage = findViewById(R.id.iv_image);
        descriptionInput = findViewById(R.id.et_post_description);

        imagePath = getIntent().getStringExtra("filePath");

        // A missing or empty path only shows a toast; the screen stays open.
        if (imagePath != null && !imagePath.equalsIgnoreCase("")) {
            try {
                // Decode failures, including OutOfMemoryError, are printed and leave the preview
                // empty.
                mainImage.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            appHelper.showToast(getString(R.string.something_went_wrong));
        }

        uploadButton.setOnClickListener(v -> onUploadClicked(v));
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            appHelper.hideLoading();
            disposables.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier callback.
     */
    public static void setUploadCallback(UploadCallback callback) {
        uploadCallback = callback;
    }

    private void onUploadClicked(View view) {
        // Disabled against repeated taps. Only the failure branches enable it again; success
        // closes the screen through addPost.
        uploadButton.setEnabled(false);
        startUpload(imagePath);
    }

    private void startUpload(String finalPath) {
        // The loader stays up across the io step, the watermark step and both network calls, until
        // a branch hides it or onDestroy does.
        appHelper.showLoading(getString(R.string.please_wait));

        DisposableObserver<String> uploadObserver = createUploadObserver();

        buildPrepareObservable(finalPath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uploadObserver);
        disposables.add(uploadObserver);
    }

    private DisposableObserver<String> createUploadObserver() {

        return new DisposableObserver<String>() {

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                // Exceptions thrown by prepareImageFile, such as from copyImage, arrive here.
                appHelper.hideLoading();
                appHelper.showToast(getString(R.string.something_went_wrong));
                uploadButton.setEnabled(true);
            }

            @Override
            public void onNext(String finalPath) {

                // Runs on the main thread after observeOn, so the watermarking and file writes in
                // addWatermarkAndSave happen there too.
                if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
                    addWatermarkAndSave(WwjUploadActivity.this, decodedBitmap, getString(R.string.app_name_watermark), finalPath);
                } else {
                    appHelper.hideLoading();
                    appHelper.showToast(getString(R.string.invalid_image));
                    uploadButton.setEnabled(true);
                }
            }
        };
    }

    private Observable<String> buildPrepareObservable(String current) {

        return Observable.just(true).map(dummy -> prepareImageFile(current, dummy));
    }

    private String prepareImageFile(String current, Boolean dummy) throws Throwable {

        // The current time in milliseconds is the copy's name, so each attempt normally gets a
        // fresh file.
        String finalPath = appHelper.copyImage(current, String.valueOf(System.currentTimeMillis()));
        // Set on the io thread and read in onNext only after observeOn hands over to the main
        // thread.
        decodedBitmap = BitmapFactory.decodeFile(finalPath);

        return finalPath;
    }

    /**
     * Sends the file as form field "file" with the fixed name "image.jpg", plus uid as plain text.
     * With an invalid token, the token is regenerated, nothing is sent and the upload can be retried.
     */
    public void uploadImage(File new_image_upload, String uid, final AppUtils mHelper) {

        // OkHttp reads the file when the request is sent, so the file must still exist then; it is
        // deleted only after a successful response.
        RequestBody requestFile = RequestBody.create(MediaType
                .parse("image/*"), new_image_upload);
        RequestBody uidBody = RequestBody.create(MediaType.parse("text/plain"),
                uid);
        MultipartBody.Part body = MultipartBody.Part
                .createFormData("file", "image.jpg", requestFile);

        if (AppUtils.isValidToken(AppUtils.token)) {
            mHelper.apiService.uploadPost(AppUtils.token, uidBody,
                    body).enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call,
                                      @NonNull Throwable t) {
                    // On a network failure the upload copy is kept and the toast asks the user to
                    // check the connection.
                    mHelper.hideLoading();
                    uploadButton.setEnabled(true);
                    mHelper.showToast(getString(R.string.check_internet));
                }

                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call,
                                       @NonNull Response<ResponseCodeModel> response) {
                    if (response.isSuccessful()) {
                        // Response code "1" means success, and responseMsg then carries the image
                        // URL used as post_image_url. The local upload copy is deleted first. A
                        // non-2xx status is reported as a failure.
                        if (Objects.requireNonNull(response.body()).getResponseCode() != null && Objects.requireNonNull(response.body())
                                .getResponseCode().equalsIgnoreCase("1")) {

                            if (Objects.requireNonNull(response.body()).getResponseMsg() != null) {

                                if (new_image_upload.exists()) {
                                    new_image_upload.delete();
                                }

                                final UserDetail userDetail = mHelper.getUserDetail();

                                if (userDetail != null) {
                                    addPost(userDetail.social_id, userDetail.uid, descriptionInput.getText().toString().trim(),
                                            Objects.requireNonNull(response.body()).getResponseMsg());
                                }
                            } else {
                                mHelper.hideLoading();
                                mHelper.showToast(getString(R.string.something_went_wrong));
                                uploadButton.setEnabled(true);
                            }

                        } else {
                            mHelper.hideLoading();
                            // Any code other than "1" shows the server's message as the toast
                            // text.
                            mHelper.showToast(Objects.requireNonNull(response.body()).getResponseMsg());
                            uploadButton.setEnabled(true);
                        }
                    } else {
                        mHelper.hideLoading();
                        mHelper.showToast(getString(R.string.something_went_wrong));
                        uploadButton.setEnabled(true);
                    }
                }
            });
        } else {
            // The new token is stored in the static field, so the next tap uses it.
            AppUtils.token = mHelper.generateToken();
            mHelper.hideLoading();
            mHelper.showToast(getString(R.string.invalid_request));
            uploadButton.setEnabled(true);
        }
    }

    /**
     * Sends the post fields as a string map. Both call outcomes finish the screen without hiding
     * the loader themselves; onDestroy then hides it.
     */
    public void addPost(String social_id, String logged_id, String description,
                        String new_image_url) {

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("social_id", social_id);
        postParams.put("user_id", logged_id);
        // A null or empty description is sent as an empty string, so the key is always present.
        if (description != null && !description.equalsIgnoreCase("")) {
            postParams.put("post_description", description);
        } else {
            postParams.put("post_description", "");
        }
        postParams.put("post_image_url", new_image_url);
        postParams.put("post_app_url", AppUtils.getConfigValue("app_link"));
        postParams.put("app_name", getString(R.string.app_name));

        if (AppUtils.isValidToken(AppUtils.token)) {
            appHelper.apiService.AddPost(AppUtils.token, postParams)
                    .enqueue(new Callback<ResponseCodeModel>() {
                        @Override
                        public void onFailure(@NonNull Call<ResponseCodeModel> call,
                                              @NonNull Throwable t) {
                            appHelper.showToast(getString(R.string.something_went_wrong));
                            finish();
                        }

                        @Override
                        public void onResponse(@NonNull Call<ResponseCodeModel> call,
                                               @NonNull Response<ResponseCodeModel> response) {
                            try {
                                // The server message is shown whatever the response code.
                                appHelper.showToast(response.body().getResponseMsg());
                                if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                    isUploaded = true;

                                    if (uploadCallback != null) {
                                        uploadCallback.onPostUploaded();
                                    }

                                    List<UserDetail> userDetailList = SugarRecord.listAll(UserDetail.class);

                                    if (userDetailList != null && userDetailList.size() > 0) {
                                        // The upload count is stored as a string, so "4" becomes
                                        // "5". A non-numeric value throws NumberFormatException,
                                        // which the outer catch turns into the generic toast after
                                        // uploadCallback has already fired.
                                        userDetailList.get(0).uploads = String.valueOf(Integer.parseInt(userDetailList.get(0).uploads) + 1);

                                        try {
                                            userDetailList.get(0).save();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {
                                    appHelper.showToast(response.body().getResponseMsg());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                appHelper.showToast(getString(R.string.something_went_wrong));
                            }

                            // Runs after success and failure codes alike, so when coming from the
                            // folder screen, the post screen receives isUploaded either way.
                            if (fromSource != null && fromSource.equalsIgnoreCase("folder")) {
                                Intent intent = new Intent(WwjUploadActivity.this, WwjPostActivity.class);
                                intent.putExtra("from", "folder");
                                intent.putExtra("isUploaded", isUploaded);
                                startActivity(intent);
                            }
                            finish();
                        }
                    });
        } else {
            // Unlike the call's outcomes, this branch keeps the screen open so the user can retry.
            AppUtils.token = appHelper.generateToken();
            appHelper.hideLoading();
            appHelper.showToast(getString(R.string.invalid_request));
            uploadButton.setEnabled(true);
        }
    }

    /**
     * Called from onNext on the main thread: stamps the text on a mutable copy, overwrites
     * finalPath with PNG bytes, copies that file under its own base name and uploads the copy.
     */
    public void addWatermarkAndSave(Context context, Bitmap bitmap, String watermark, String finalPath) {

        // The text size follows the screen density: 2.0 gives 30 px and 3.0 gives 45 px.
        float scale = context.getResources().getDisplayMetrics().density;

        Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - white
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(scale * 15);

        // draw text near the bottom-right corner of the Canvas
        Rect bounds = new Rect();
        paint.getTextBounds(watermark, 0, watermark.length(), bounds);

        // Raw pixels, not scaled by density.
        int rightMargin = 30;

        // Example: width 1080 and text 200 px wide give x = 1080 - 200 - 30 = 850, so the text
        // ends about 30 px from the right edge.
        int xPos = (canvas.getWidth() - bounds.width() - rightMargin);
        // Baseline = (height - textHeight) / 1.04. For example, (2000 - 40) / 1.04 ≈ 1884, and for
        // height 1000, (1000 - 40) / 1.04 ≈ 923, so the text stays above the bottom edge.
        int yPos = (int) ((canvas.getHeight() - bounds.height()) / 1.04);

        canvas.drawText(watermark, xPos, yPos, paint);

        File imageFile = new File(finalPath);

        try {
            imageFile.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
            byte[] bitmapData = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapData);
            fos.flush();
            fos.close();

            // "/a/b/123.png" gives "123"; a name with no dot, or one that starts with its only
            // dot, is kept whole.
            String newName = finalPath.substring(finalPath.lastIndexOf('/') + 1);

            int pos = newName.lastIndexOf(".");
            if (pos > 0) {
                newName = newName.substring(0, pos);
            }

            // The returned path is the file actually uploaded; a null or empty result is reported
            // as an invalid image.
            String fileLocation = appHelper.copyImage(finalPath, newName);

            if (!AppUtils.isNullOrEmpty(fileLocation)) {

                File new_image_upload = new File(fileLocation);

                final UserDetail userDetail = appHelper.getUserDetail();

                // Without a stored user, the loader is hidden, the button enabled again and the
                // login screen opens instead of uploading.
                if (userDetail != null) {

                    uploadImage(new_image_upload, userDetail.uid, appHelper);
                } else {
                    appHelper.hideLoading();
                    appHelper.showToast(getString(R.string.please_login_first));
                    uploadButton.setEnabled(true);
                    Intent loginIntent = new Intent(WwjUploadActivity.this, WwjLoginActivity.class);
                    startActivity(loginIntent);
                }
            } else {
                appHelper.hideLoading();
                appHelper.showToast(getString(R.string.invalid_image));
                uploadButton.setEnabled(true);
            }

        } catch (Exception e) {
            // Any exception while writing or copying shows the generic toast and enables the
            // button again.
            e.printStackTrace();
            appHelper.hideLoading();
            appHelper.showToast(getString(R.string.something_went_wrong));
            uploadButton.setEnabled(true);
        }
    }
}
