/*
 * Wraps an EditorView that comes from Builder. addItem centres each new layer and hooks a touch
 * listener that reports ACTION_DOWN to the EditorActionListener. getAllViews reads the view's
 * children and skips the source picture. clearAll removes those children and empties addedViews.
 * Optional zoom scales the whole EditorView from pinch gestures.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Adds layers to an EditorView, lists and clears them, and can pinch-zoom the editor.
 */
public class EditorHelper {

    /** The layers the caller keeps track of; it adds and removes its entries itself. */
    public final ArrayList<View> addedViews = new ArrayList<>();
    private final EditorView editorView;
    /**
     * Null until setOnPhotoEditorListener is called; until then touches on layers are not
     * reported.
     */
    private EditorActionListener listener;

    private EditorHelper(Builder builder) {
        editorView = builder.editorView;
        // Zoom is wired once, here. A Builder changed after build() has no effect on a helper it
        // already made.
        if (builder.zoom) enableZoom(builder.context);
    }

    public static class Builder {
        private final Context context;
        private final EditorView editorView;
        private boolean zoom;

        public Builder(Context context, EditorView editorView) {
            this.context = context;
            this.editorView = editorView;
        }

        public Builder setZoom(boolean zoom) {
            this.zoom = zoom;
            return this;
        }

        public EditorHelper build() {
            return new EditorHelper(this);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void enableZoom(Context context) {
        ScaleGestureDetector detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Multiplies the current scale by this step's factor and clamps the result to 1–4.
                // For example, 3.5 × 1.2 = 4.2 is stored as 4, and pinching in at 1 stays at 1.
                float scale = Math.max(1f, Math.min(4f, editorView.getScaleX() * d.getScaleFactor()));
                editorView.setScaleX(scale);
                editorView.setScaleY(scale);
                return true;
            }
        });
        // This replaces any touch listener already set on the EditorView.
        editorView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    /** Puts the layer in the middle of the editor, above the picture and the earlier layers. */
    @SuppressLint("ClickableViewAccessibility")
    public void addItem(View view, ItemType itemType) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        editorView.addView(view, params);
        // The listener field is read at touch time, so a listener set after the layers were added
        // still gets their touches.
        view.setOnTouchListener((v, event) -> {
            if (listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                listener.onItemTouched(itemType, v.getId());
            }
            // Returning false leaves the touch unconsumed, so the layer's own onTouchEvent still
            // runs.
            return false;
        });
    }

    /** Every layer now in the editor, in drawing order. */
    public ArrayList<View> getAllViews() {
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < editorView.getChildCount(); i++) {
            // Compares by identity with the source ImageView, so the picture never counts as a
            // layer. The order follows the child index.
            if (editorView.getChildAt(i) != editorView.getSource()) views.add(editorView.getChildAt(i));
        }
        return views;
    }

    public void clearAll() {
        // Loops over the fresh list from getAllViews, so removing children does not upset the
        // loop, and the source picture stays.
        for (View view : getAllViews()) editorView.removeView(view);
        addedViews.clear();
    }

    public void setOnPhotoEditorListener(EditorActionListener listener) {
        this.listener = listener;
    }
}
