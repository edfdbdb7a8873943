/*
 * Renders one source bitmap into an offscreen buffer, cuts it with a rotated linear-gradient band
 * and shows the result as its image. drawGradientMask divides the controller's coordinates by
 * scaledDim to reach buffer space, redraws the source, then multiplies the buffer's alpha by the
 * gradient through DST_IN. Only the four-argument constructor creates the buffer, canvas and
 * paint; with the attribute-set constructor they stay null, and drawGradientMask prints the
 * resulting exception.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MaskedImageView extends AppCompatImageView {
    private Bitmap buffer;
    private Canvas canvas;
    private int height;
    private Paint paint;
    private double scaledDim;
    private int width;

    /**
     * The buffer is sized once here; width and height also set the resample size and the
     * gradient's extent.
     */
    public MaskedImageView(Context context, int width, int height, double scaledDim) {
        this(context, null);
        this.width = width;
        this.scaledDim = scaledDim;
        this.height = height;
        try {
            this.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }catch (OutOfMemoryError | Exception e){
            e.printStackTrace();
        }
        try {
            this.canvas = new Canvas(this.buffer);
            this.paint = new Paint();
        }catch (OutOfMemoryError | Exception e){
            e.printStackTrace();
        }
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The resampled copy is drawn at the origin over the buffer. A null or recycled source, or a
     * failed resample, leaves the buffer as it was.
     */
    private void drawSource(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap resampled;
            resampled = BitmapUtils.scaleBitmap(bitmap, this.width, this.height);
            if ( resampled != null && !resampled.isRecycled()) {
                this.canvas.drawBitmap(resampled, 0.0f, 0.0f, null);
            }
        }
    }


    public void drawGradientMask(int type , float usX, float usY, float deg, float usR, Bitmap primaryBitmap, Bitmap secondaryBitmap) {
        try {
            // Brings controller coordinates into buffer space, e.g. scaledDim 2 turns 540 into
            // 270.
            float x = (float) (usX / this.scaledDim);
            float y = (float) (usY / this.scaledDim);
            float r = (float) (usR / this.scaledDim);

            if (type == 0) {
                drawSource(primaryBitmap);
            } else {
                drawSource(secondaryBitmap);
            }

            // opaque outside the band around y, transparent inside it
            int[] colors = new int[]{-1, -1, 16777215, 16777215, -1, -1};
            // Type 0 makes a band of y ± r/2 with 3-pixel ramps at its edges. Type 1 keeps only y
            // ± r/4 fully transparent, fading out to y ± r/2. Example: y=300, r=200 give raw edges
            // 200 and 400, with inner stops 203 and 397 or 250 and 350.
            float usTop = GeometryUtils.clamp((y - (r / 2.0f)), 0.0f, this.height);
            float usTopStart;
            float usBottomStart;
            if (type == 0) {
                usTopStart = GeometryUtils.clamp((y - (r / 2.0f)) + 3.0f, 0.0f, this.height);
                usBottomStart = GeometryUtils.clamp((r / 2.0f) + y - 3.0f, 0.0f, this.height);
            } else {
                usTopStart = GeometryUtils.clamp((y - (r / 4.0f)), 0.0f, this.height);
                usBottomStart = GeometryUtils.clamp((r / 4.0f) + y, 0.0f, this.height);
            }
            float usBottom = GeometryUtils.clamp(((r / 2.0f) + y), 0.0f, this.height);

            // The gradient runs vertically over the unrotated buffer height, so each stop is
            // divided by height to become a 0..1 fraction.
            LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, this.height, colors, new float[]{0.0f, usTop / this.height, usTopStart / this.height, usBottomStart / this.height, usBottom / this.height, 1.0f}, Shader.TileMode.CLAMP);
            this.paint.setShader(linearGradient);

            this.paint.setAntiAlias(true);
            // DST_IN keeps the buffer's pixels, scaled by the gradient's alpha.
            this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            this.canvas.save();
            // Rotation is about (x, y), so the band turns around the touch point. The rectangle
            // runs from -height to 2*height on both axes; pixels it leaves uncovered keep full
            // alpha.
            this.canvas.rotate(deg, x, y);
            this.canvas.drawRect(-this.height, -this.height, this.height * 2, this.height * 2, this.paint);
            this.canvas.restore();
            setImageBitmap(this.buffer);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

}
