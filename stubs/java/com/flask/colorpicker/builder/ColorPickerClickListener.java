package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * with the names the app calls.
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
