/*
 * Wraps NeonBrushActivity.saveBitmapSync as an RxJava Function: apply casts the incoming item to
 * Boolean, saves the held bitmap with that flag, then emits the bitmap instead of the flag.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.functions.Function;

public final class NeonBrushApplier implements Function {
    public final NeonBrushActivity activity;
    public final Bitmap bitmap;

    public NeonBrushApplier(NeonBrushActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final Object apply(Object flag) throws Throwable {
        activity.saveBitmapSync(bitmap, (Boolean) flag);
        return bitmap;
    }
}
