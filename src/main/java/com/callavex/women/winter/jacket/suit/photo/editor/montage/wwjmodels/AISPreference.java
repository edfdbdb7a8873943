/*
 * A lazily created singleton that turns bitmaps into PNG bytes and back, keeping the application
 * context instead of the caller's.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Turns layer bitmaps into bytes and back, so layer state can be serialized.
 */
public class AISPreference {
    private static AISPreference instance;
    private final Context context;

    private AISPreference(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot both create the instance; the context given to any later
     * call is ignored.
     */
    public static synchronized AISPreference getInstance(Context context) {
        if (instance == null) {
            instance = new AISPreference(context);
        }
        return instance;
    }

    /** PNG keeps the alpha channel of layer images. */
    public byte[] serializeBitmap(Bitmap bitmap) {
        // Null passes straight through, so a layer without a bitmap maps to null bytes and back to
        // null.
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public Bitmap deserializeBitmap(byte[] bytes) {
        if (bytes == null) return null;
        // decodeByteArray gives null for bytes that are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
