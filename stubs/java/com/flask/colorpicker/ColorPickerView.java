package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.view.View;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * with the names the app calls: ColorPickerView and its WHEEL_TYPE. Instead of a wheel it shows
 * rows of swatches: `density` hues at full, lighter and darker shades, and greys.
 * A tap selects a swatch (it shrinks to 0.7 of its size) and tells the listener.
 */
public class ColorPickerView extends LinearLayout {

    /**
     * Only FLOWER exists here; the library's enum also has CIRCLE.
     */
    public enum WHEEL_TYPE {FLOWER}

    private int selectedColor;
    private View selectedSwatch;

    /**
     * The library's view has no constructor taking density, initial colour and listener.
     */
    public ColorPickerView(Context context, int density, int initialColor, OnColorSelectedListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        selectedColor = initialColor;
        int size = (int) (context.getResources().getDisplayMetrics().density * 22);
        float[][] shades = {{1f, 1f}, {0.45f, 1f}, {1f, 0.55f}, {0f, 0f}};
        for (float[] shade : shades) {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < density; i++) {
                int color = shade[0] == 0f && shade[1] == 0f
                        ? Color.HSVToColor(new float[]{0f, 0f, i / (float) (density - 1)})
                        : Color.HSVToColor(new float[]{360f * i / density, shade[0], shade[1]});
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                LayoutParams params = new LayoutParams(size, size);
                params.setMargins(2, 2, 2, 2);
                swatch.setOnClickListener(v -> {
                    select(v, color);
                    if (listener != null) listener.onColorSelected(color);
                });
                if (color == initialColor) select(swatch, color);
                row.addView(swatch, params);
            }
            addView(row);
        }
    }

    private void select(View swatch, int color) {
        if (selectedSwatch != null) selectedSwatch.setScaleX(1f);
        if (selectedSwatch != null) selectedSwatch.setScaleY(1f);
        swatch.setScaleX(0.7f);
        swatch.setScaleY(0.7f);
        selectedSwatch = swatch;
        selectedColor = color;
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
