/*
 * Holds the placement area and the size cap in pixels, plus the screen density, made through
 * create. layerSize gives a third of the area's shorter side, capped by the smaller side of max,
 * and falls back to 120dp while the area is still zero.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import android.content.Context;

/**
 * The sizes new layers are fitted to: the area they are placed in and the largest size a layer
 * starts at.
 */
public class LayoutConfig {

    final int areaWidth, areaHeight;
    final int maxWidth, maxHeight;
    final float density;

    private LayoutConfig(int[] area, int[] max, float density) {
        areaWidth = area[0];
        areaHeight = area[1];
        maxWidth = max[0];
        maxHeight = max[1];
        this.density = density;
    }

    /** area and max are {width, height} in pixels. */
    public static LayoutConfig create(Context context, int[] area, int[] max) {
        return new LayoutConfig(area, max, context.getResources().getDisplayMetrics().density);
    }

    /** A third of the smaller side of the area, within max; 120dp while no size is known. */
    int layerSize() {
        // Area 1080x1440 gives 360; with max 500x300 the result is capped to 300.
        int side = Math.min(areaWidth, areaHeight) / 3;
        return side > 0 ? Math.min(side, Math.min(maxWidth, maxHeight)) : (int) (120 * density);
    }
}
