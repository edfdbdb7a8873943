/*
 * Builds serializable records of editor layers: createImageLayer and createTextLayer return image
 * or text layer records filled with fixed defaults, which are then changed through setters. Layout
 * positions are stored as LayoutParamsData copies rather than live RelativeLayout.LayoutParams. An
 * image layer's bitmap is kept as bytes produced by AISPreference. Together these let a record go
 * through Java serialization and be turned back into view parameters and a bitmap on demand.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels.AISPreference;

import java.io.Serializable;

public class LayerFactory implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Image layers start at scale 2 on both axes, a 30 by 30 size, alpha 255, no rotation, tint
     * -1, unlocked and with visibility 0, which isVisible reports as hidden. No layout parameters
     * or bitmap exist until their setters are called.
     */
    public static ImageLayerData createImageLayer(String layerId) {
        ImageLayerData layer = new ImageLayerData();
        layer.scaleX = 2f;
        layer.scaleY = 2f;
        layer.width = 30;
        layer.height = 30;
        layer.rotation = 0f;
        layer.name = "";
        layer.alpha = 255;
        layer.visibility = 0;
        layer.tint = -1;
        layer.layerId = layerId;
        layer.locked = false;
        layer.layoutParams = null;

        return layer;
    }

    public static class ImageLayerData implements Serializable {
        private static final long serialVersionUID = 1L;
        private float scaleX;
        private float scaleY;
        private float width;
        private float height;
        private float rotation;
        private String name;
        private int alpha;
        private int visibility;
        /**
         * Package-private, unlike the other fields. It stays null until setLayoutParams runs, and
         * getLayoutParams returns null in that case.
         */
        LayoutParamsData layoutParams;
        private int tint;
        private String layerId;
        private boolean locked;
        /**
         * Encoded form of the layer bitmap. Null means no bitmap, and then getBitmap returns null
         * without touching AISPreference.
         */
        private byte[] bitmapBytes;

        public boolean isVisible() {
            // Only the value 1 counts as visible. toggleVisibility turns 0 into 1 and any other
            // value into 0, so a freshly created layer becomes visible after one toggle.
            return visibility == 1;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void toggleVisibility() {
            this.visibility = (visibility == 0) ? 1 : 0;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getRotation() {
            return rotation;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public RelativeLayout.LayoutParams getLayoutParams() {
            // A new LayoutParams is built on each call, so changes to the returned object do not
            // reach the stored copy.
            return (layoutParams == null) ? null : layoutParams.toLayoutParams();
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
            // Only width, height and the four margins are copied; other parts of the passed
            // params, such as layout rules, are not kept. A null argument throws
            // NullPointerException inside copyFrom.
            this.layoutParams = new LayoutParamsData();
            this.layoutParams.copyFrom(layoutParams);
        }

        public void setName(String name) {
            this.name = name;
        }

        public Bitmap getBitmap(Context context) {
            if (bitmapBytes == null) return null;
            // Decodes through the AISPreference instance for this context, so the bytes must have
            // come from its serializeBitmap.
            return AISPreference.getInstance(context).deserializeBitmap(bitmapBytes);
        }

        public void setBitmap(Context context, Bitmap bitmap) {
            // The encoded bytes are stored instead of the Bitmap, so the layer record stays
            // serializable.
            this.bitmapBytes = AISPreference.getInstance(context).serializeBitmap(bitmap);
        }

        public void setTint(int tint) {
            this.tint = tint;
        }

    }

    /**
     * Text layers start centred and hidden (visibilityState 0).
     */
    public static TextLayerData createTextLayer(String layerId) {
        // Besides position and visibility, defaults are text size 50, box height 30, box width 0,
        // padding 5 on the left and top, black text colour and alpha 100. The placeholder text
        // prompts a double tap, and font, shadow and label strings are empty. gravity gets
        // Gravity.CENTER while gravityFlag stays 0.
        TextLayerData layer = new TextLayerData();
        layer.paddingLeft = 5.0f;
        layer.paddingTop = 5.0f;
        layer.textSize = 50f;
        layer.boxHeight = 30f;
        layer.rotation = 0.0f;
        layer.layerId = layerId;
        layer.text = "Double tap to edit";
        layer.textColor = "#000000";
        layer.fontPath = "";
        layer.letterSpacing = 0.0f;
        layer.fontName = "";
        layer.alpha = 100;
        layer.shadowColor = "";
        layer.fontFile = "";
        layer.elevation = 0.0f;
        layer.boxWidth = 0.0f;
        layer.skewX = 0.0f;
        layer.label = "";
        layer.gravityFlag = 0;
        layer.visibilityState = 0;
        layer.layoutParams = null;
        layer.gravity = Gravity.CENTER;

        return layer;
    }

    /**
     * Stores layout as LayoutParamsData, like ImageLayerData, so the whole object serializes.
     * visibilityState uses 1 for visible and 0 for hidden.
     */
    public static class TextLayerData implements Serializable {
        private static final long serialVersionUID = 1L;
        private float paddingLeft;
        private float paddingTop;
        private float textSize;
        private float boxHeight;
        private float rotation;
        private String layerId;
        private String text;
        private String textColor;
        private String fontPath;
        private float letterSpacing;
        private String fontName;
        private int alpha;
        private String shadowColor;
        private String fontFile;
        private float elevation;
        private float boxWidth;
        private float skewX;
        private String label;
        private int gravityFlag;
        private int visibilityState;
        private LayoutParamsData layoutParams;
        private int gravity;

        public RelativeLayout.LayoutParams getLayoutParams() {
            return (layoutParams == null) ? null : layoutParams.toLayoutParams();
        }

        public void setLayerId(String layerId) {
            this.layerId = layerId;
        }

        public String getLayerId() {
            return layerId;
        }

        public boolean isVisible() {
            return visibilityState == 1;
        }

        public float getPaddingLeft() {
            return paddingLeft;
        }

        public float getPaddingTop() {
            return paddingTop;
        }

        public float getTextSize() {
            return textSize;
        }

        public float getSkewX() {
            return skewX;
        }

        public float getElevation() {
            return elevation;
        }

        public float getBoxWidth() {
            return boxWidth;
        }

        public String getLabel() {
            return label;
        }

        public float getBoxHeight() {
            return boxHeight;
        }

        public void setLayoutParams(RelativeLayout.LayoutParams layoutParams) {
            // Follows the same copying rule as the image layer: only size and margins survive, and
            // a null argument throws.
            this.layoutParams = new LayoutParamsData();
            this.layoutParams.copyFrom(layoutParams);
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public float getRotation() {
            return rotation;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void toggleVisibility() {
            this.visibilityState = (visibilityState == 0) ? 1 : 0;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }
    }
}
