package com.flask.colorpicker;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * with the names the app calls.
 */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
