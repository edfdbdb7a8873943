package c.c.a.k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import c.c.a.c_2;
import c.c.a.d;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * under the short names the app calls: ColorPickerDialogBuilder. n = with, l = setTitle,
 * g = initialColor, m = wheelType, c = density, j = setOnColorSelectedListener,
 * k = setPositiveButton, i = setNegativeButton, b = build. The dialog shows a c_2 swatch picker;
 * the positive button hands on the colour selected there.
 */
public class b_2 {

    private final Context context;
    private final AlertDialog.Builder builder;
    private int initialColor;
    private int density = 10;
    private d onSelected;
    private c_2 picker;

    private b_2(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    public static b_2 n(Context context) {
        return new b_2(context);
    }

    public b_2 l(String title) {
        builder.setTitle(title);
        return this;
    }

    public b_2 g(int color) {
        initialColor = color;
        return this;
    }

    /** The swatches are the same for every wheel type. */
    public b_2 m(c_2.c_3 wheelType) {
        return this;
    }

    public b_2 c(int density) {
        this.density = density;
        return this;
    }

    public b_2 j(d listener) {
        onSelected = listener;
        return this;
    }

    public b_2 k(String text, a listener) {
        builder.setPositiveButton(text, (dialog, which) ->
                listener.a(dialog, picker.getSelectedColor(), new Integer[]{picker.getSelectedColor()}));
        return this;
    }

    public b_2 i(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog b() {
        picker = new c_2(context, density, initialColor, onSelected);
        builder.setView(picker);
        return builder.create();
    }
}
