package c.c.a.k;

import android.content.DialogInterface;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * under the short names the app calls: ColorPickerClickListener.
 */
public interface a {
    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
