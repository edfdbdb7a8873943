/*
 * A text layer on LayerView: setTextArt applies size and padding from the TextLayerData and then
 * calls updateText, which keeps the text in both the view and the layer data and remembers the
 * color and typeface for the edit callback. setTextArt must run before any gesture or updateText
 * call, since onRotated and updateText write to layerData without a null check. A close removes
 * the view itself before telling the listener; a double tap sends the current text for editing.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

/**
 * A text layer: dragged, scaled and rotated like a sticker; a tap selects it, a double tap asks
 * for the text to be edited, the close button removes it.
 */
public class TextArtView extends LayerView {

    public interface TextArtActionListener {
        void onTextArtEdit(View view, String text, int color, Typeface typeface);

        void onTextArtRemoved(View view);
    }

    private final TextView textView;
    private LayerFactory.TextLayerData layerData;
    private TextArtActionListener listener;
    private int color;
    private Typeface typeface;
    /**
     * Uptime of the last tap; -1 means no tap yet, so the first tap can never count as a double
     * tap.
     */
    private long lastTap = -1;

    public TextArtView(Context context, LayoutConfig layoutConfig) {
        super(context, layoutConfig, R.layout.wwjlayer_text);
        textView = findViewById(R.id.tv_text);
    }

    /** alignment is a View.TEXT_ALIGNMENT_* value. */
    public void setTextArt(LayerFactory.TextLayerData layerData, String text, int color, Typeface typeface, int alignment) {
        this.layerData = layerData;
        // The stored size is halved and scaled by density: size 40 at density 3 gives 60 pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layerData.getTextSize() * getResources().getDisplayMetrics().density / 2);
        int padding = (int) layerData.getPaddingLeft();
        // The left padding is used on both sides and the top padding for the bottom too.
        textView.setPadding(padding, (int) layerData.getPaddingTop(), padding, (int) layerData.getPaddingTop());
        updateText(text, color, typeface, alignment);
    }

    public void updateText(String text, int color, Typeface typeface, int alignment) {
        this.color = color;
        this.typeface = typeface;
        layerData.setText(text);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTypeface(typeface);
        textView.setTextAlignment(alignment);
    }

    public void setOnTextArtListener(TextArtActionListener listener) {
        this.listener = listener;
    }

    public void hideBorder() {
        showBorder(false);
    }

    @Override
    void onRotated(float rotation) {
        layerData.setRotation(rotation);
    }

    @Override
    void onClose() {
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onTextArtRemoved(this);
    }

    @Override
    void onTap() {
        long now = SystemClock.uptimeMillis();
        // Two taps within the double-tap timeout ask for an edit; since lastTap is updated on
        // every tap, a quick third tap counts as another double tap.
        if (lastTap >= 0 && now - lastTap <= ViewConfiguration.getDoubleTapTimeout() && listener != null) {
            listener.onTextArtEdit(this, textView.getText().toString(), color, typeface);
        }
        lastTap = now;
        isSelected = true;
        showBorder(true);
    }
}
