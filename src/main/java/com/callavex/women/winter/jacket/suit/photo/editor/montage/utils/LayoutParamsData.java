/*
 * Holds the width, height and four margins of a RelativeLayout.LayoutParams as plain ints so they
 * can be serialized. copyFrom captures these values, and toLayoutParams rebuilds a fresh params
 * object from them.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.widget.RelativeLayout;

import java.io.Serializable;

public class LayoutParamsData implements Serializable {
    private static final long serialVersionUID = 1L;
    private int width;
    private int height;
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;

    RelativeLayout.LayoutParams toLayoutParams() {
        // Width and height may hold the negative MATCH_PARENT or WRAP_CONTENT constants, which
        // pass through unchanged. Relative rules such as alignments are not restored.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        param.rightMargin = rightMargin;
        param.bottomMargin = bottomMargin;
        return param;
    }

    void copyFrom(RelativeLayout.LayoutParams params) {
        width = params.width;
        height = params.height;
        leftMargin = params.leftMargin;
        topMargin = params.topMargin;
        rightMargin = params.rightMargin;
        bottomMargin = params.bottomMargin;
    }

}
