/*
 * A sticker layer on LayerView: init sizes the picture to the layer's starting side with the
 * bitmap's proportions and tags the view with its layer id, while LayerView's gestures call back
 * into onRotated, onTap and onClose. Rotation is copied into the ImageLayerData, a tap selects the
 * layer and reports it, and the close button only tells the listener, which is left to take the
 * view away.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

/**
 * A sticker layer: a picture that can be dragged, scaled, rotated, selected and removed.
 */
public class ClipArtView extends LayerView {

    public interface ClipArtActionListener {
        void onClipArtRemoved(View view);

        void onClipArtSelected(View view);
    }

    private final ImageView image;
    private LayerFactory.ImageLayerData layerData;
    private ClipArtActionListener listener;

    public ClipArtView(Context context, LayoutConfig layoutConfig) {
        super(context, layoutConfig, R.layout.wwjlayer_clipart);
        image = findViewById(R.id.iv_clipart);
    }

    /** Shows the bitmap at the layer's starting size, keeping its proportions. */
    public void init(LayerFactory.ImageLayerData layerData, Bitmap bitmap, String name, String layerId) {
        this.layerData = layerData;
        layerData.setName(name);
        int size = layerSize();
        // Width is the starting side and height follows the bitmap's ratio with integer division,
        // so side 360 and a 400x200 bitmap give 360x180; the bitmap's width must not be 0.
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size * bitmap.getHeight() / bitmap.getWidth()));
        image.setImageBitmap(bitmap);
        setTag(layerId);
    }

    public void setOnClipArtListener(ClipArtActionListener listener) {
        this.listener = listener;
    }

    public void removeBorder() {
        showBorder(false);
    }

    @Override
    void onRotated(float rotation) {
        // layerData is null until init runs, so gestures before that are not recorded.
        if (layerData != null) layerData.setRotation(rotation);
    }

    @Override
    void onClose() {
        if (listener != null) listener.onClipArtRemoved(this);
    }

    @Override
    void onTap() {
        isSelected = true;
        showBorder(true);
        if (listener != null) listener.onClipArtSelected(this);
    }
}
