/*
 * A RelativeLayout that creates its own full-width, centred ImageView with adjustViewBounds in the
 * constructor, before any layer, so that every later child draws above it.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The editor's canvas: the picture (the source) with the layers added over it.
 */
public class EditorView extends RelativeLayout {

    private final ImageView source;

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        source = new ImageView(context);
        source.setAdjustViewBounds(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        // This child is added first, at index 0, and EditorHelper tells it apart from layers by
        // identity.
        addView(source, params);
    }

    public ImageView getSource() {
        return source;
    }
}
