/*
 * Starts folded at COLLAPSED_LINES and flips between that and unlimited lines on each click.
 * expanded lives only in this view, so a new instance starts folded, and a later
 * setOnClickListener call replaces the toggle.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A post's description: shows its first COLLAPSED_LINES lines; a tap shows it whole, another
 * tap folds it again.
 */
public class ExpandableTextView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 3;
    private boolean expanded = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setOnClickListener(v -> {
            expanded = !expanded;
            setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        });
    }
}
