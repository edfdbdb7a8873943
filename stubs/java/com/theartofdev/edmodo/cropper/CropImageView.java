package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView;

/*
 * Stand-in for the image cropper com.theartofdev.edmodo:android-image-cropper (not served here),
 * with the members the app calls. CropImage.activity(uri).start(activity) opens CropImageActivity
 * for request code 203 (with no uri it first lets the user pick a picture); the activity shows the
 * picture with the crop window (the picture less 10% on each side, the library's default window),
 * and its OK button writes the cropped picture to a JPEG in the cache folder and returns it, read
 * back with CropImage.getActivityResult(data).getUri().
 */
public class CropImageView extends ImageView {
    private final Paint framePaint = new Paint();
    private Bitmap bitmap;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The crop window in the picture's pixels. */
    public Rect getCropRect() {
        // The window stays at these margins because no touch moves or resizes it, unlike the
        // library's draggable window; for a 1000x800 picture it spans left 100, top 80, right 900,
        // bottom 720.
        int marginX = bitmap.getWidth() / 10;
        int marginY = bitmap.getHeight() / 10;
        return new Rect(marginX, marginY, bitmap.getWidth() - marginX, bitmap.getHeight() - marginY);
    }

    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF frame = new RectF(getCropRect());
            getImageMatrix().mapRect(frame);
            frame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(frame, framePaint);
        }
    }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** The file the cropped picture was written to. */
        public Uri getUri() {
            return uri;
        }
    }
}
