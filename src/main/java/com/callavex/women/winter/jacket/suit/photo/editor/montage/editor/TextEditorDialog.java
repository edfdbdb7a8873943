/*
 * Builds a Dialog from the wwjdialog_text_editor layout. The current colour and typeface live in
 * fields that the swatch and font clicks update, and the EditText previews each change. Both
 * create and show build the dialog and display it at once, so setOnDoneListener is chained on
 * after the dialog is already showing. Done reads the fields and then dismisses.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter.FontAdapter;

import java.util.Arrays;

/**
 * A full-screen dialog to type a text and pick its colour and typeface; Done hands them on.
 */
public class TextEditorDialog {

    public interface OnDoneListener {
        void onDone(String text, int color, Typeface typeface);
    }

    /**
     * The swatches appear in the same order as this array. create starts with the first entry,
     * white.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};

    private final Dialog dialog;
    private final EditText input;
    /**
     * These start from the constructor arguments and hold the latest picks; onDone passes them on
     * unchanged.
     */
    private int color;
    private Typeface typeface;
    private OnDoneListener onDoneListener;

    private TextEditorDialog(Activity activity, String text, int color, Typeface typeface) {
        this.color = color;
        this.typeface = typeface;
        // The translucent no-title theme, together with the MATCH_PARENT window size set later,
        // makes the dialog cover the whole screen.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wwjdialog_text_editor);
        input = dialog.findViewById(R.id.et_text);
        input.setText(text);
        input.setTextColor(color);
        input.setTypeface(typeface);

        LinearLayout colors = dialog.findViewById(R.id.ll_colors);
        // Converts 36 dp to pixels. At density 2.0 each swatch is 72 px square, with a 12 px
        // margin (size / 6) on each side.
        int size = (int) (36 * activity.getResources().getDisplayMetrics().density);
        for (int c : COLORS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(c);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 6, 0, size / 6, 0);
            // Each lambda captures its own c, so a click stores that swatch's colour and recolours
            // the preview text.
            swatch.setOnClickListener(v -> {
                this.color = c;
                input.setTextColor(c);
            });
            colors.addView(swatch, params);
        }

        RecyclerView fonts = dialog.findViewById(R.id.rv_fonts);
        fonts.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Offers only the system's built-in typefaces, in this order. The adapter reports a pick
        // through the listener set on the next line.
        FontAdapter fontAdapter = new FontAdapter(activity, Arrays.asList(Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
                Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE));
        fontAdapter.setOnFontClickListener(selected -> {
            this.typeface = selected;
            input.setTypeface(selected);
        });
        fonts.setAdapter(fontAdapter);

        dialog.findViewById(R.id.tv_done).setOnClickListener(v -> onDone());
        // Window size is set after setContentView; the dialog itself is shown by show(), not here.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Opens the dialog empty, for a new text. */
    public static TextEditorDialog create(Activity activity) {
        // Goes through show, so the dialog appears at once with empty text, white and the default
        // typeface.
        return show(activity, "", COLORS[0], Typeface.DEFAULT);
    }

    /** Opens the dialog on a text to edit. */
    public static TextEditorDialog show(Activity activity, String text, int color, Typeface typeface) {
        TextEditorDialog editor = new TextEditorDialog(activity, text, color, typeface);
        // The dialog is shown before a listener can be attached. A Done tapped before
        // setOnDoneListener only dismisses.
        editor.dialog.show();
        return editor;
    }

    public TextEditorDialog setOnDoneListener(OnDoneListener onDoneListener) {
        this.onDoneListener = onDoneListener;
        return this;
    }

    /** An empty text only closes the dialog. */
    private void onDone() {
        String text = input.getText().toString();
        // Text of only whitespace counts as empty, but the text passed on is not trimmed; "  hi "
        // is sent as typed.
        if (!text.trim().isEmpty() && onDoneListener != null) {
            onDoneListener.onDone(text, color, typeface);
        }
        // Dismisses on every Done, whether or not the listener was called.
        dialog.dismiss();
    }
}
