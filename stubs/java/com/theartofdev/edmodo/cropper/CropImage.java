package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/*
 * Stand-in for the image cropper com.theartofdev.edmodo:android-image-cropper (not served here),
 * with the members the app calls. CropImage.activity(uri).start(activity) opens CropImageActivity
 * for request code 203 (with no uri it first lets the user pick a picture); the activity shows the
 * picture with the crop window (the picture less 10% on each side, the library's default window),
 * and its OK button writes the cropped picture to a JPEG in the cache folder and returns it, read
 * back with CropImage.getActivityResult(data).getUri().
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String PICTURE_TO_CROP = "pictureToCrop";
    static final String CROPPED_PICTURE = "croppedPicture";

    private CropImage() {
    }

    /** Crop a picture the user picks first. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result the crop screen returned, or null when it returned none. */
    public static ActivityResult getActivityResult(Intent data) {
        // A failed crop gives null here, because the crop screen then returns no data; the library
        // instead returns a result that holds the error.
        Uri uri = data == null ? null : data.getParcelableExtra(CROPPED_PICTURE);
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(PICTURE_TO_CROP, source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri) {
            super(uri);
        }
    }
}
