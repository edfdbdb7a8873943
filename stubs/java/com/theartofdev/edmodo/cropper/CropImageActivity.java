package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Stand-in for the image cropper com.theartofdev.edmodo:android-image-cropper (not served here),
 * with the members the app calls. CropImage.activity(uri).start(activity) opens CropImageActivity
 * for request code 203 (with no uri it first lets the user pick a picture); the activity shows the
 * picture with the crop window (the picture less 10% on each side, the library's default window),
 * and its OK button writes the cropped picture to a JPEG in the cache folder and returns it, read
 * back with CropImage.getActivityResult(data).getUri().
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE = 1;
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this);
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText(android.R.string.ok);
        crop.setOnClickListener(view -> crop());
        layout.addView(crop);
        setContentView(layout);

        Uri source = getIntent().getParcelableExtra(CropImage.PICTURE_TO_CROP);
        if (source == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
        } else {
            load(source);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                load(data.getData());
            } else {
                cancel();
            }
        }
    }

    private void load(Uri uri) {
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A picture that cannot be read cancels the screen here; the library instead returns its
        // error result code with the error attached.
        if (bitmap == null) {
            cancel();
        } else {
            cropImageView.setImageBitmap(bitmap);
        }
    }

    private void crop() {
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROPPED_PICTURE, Uri.fromFile(file)));
        } catch (Exception e) {
            e.printStackTrace();
            // A failed save returns RESULT_CANCELED here, where the library returns its error
            // result code with the error attached.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
