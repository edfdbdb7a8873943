/*
 * Adapts WwjFolderActivity.writeBitmap to an RxJava Function: apply casts the incoming item to
 * Boolean, writes the held bitmap with that flag, and emits the same Boolean downstream.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.graphics.Bitmap;

import io.reactivex.rxjava3.functions.Function;

public final class FolderBitmapApplier implements Function {
    public final WwjFolderActivity folderActivity;
    public final Bitmap bitmap;

    public FolderBitmapApplier(WwjFolderActivity folderActivity, Bitmap bitmap) {
        this.folderActivity = folderActivity;
        this.bitmap = bitmap;
    }

    @Override
    public final Object apply(Object flag) throws Throwable {
        Boolean value = (Boolean) flag;
        folderActivity.writeBitmap(bitmap, value);
        return value;
    }
}
