/*
 * A view click listener bound to one Dialog at construction; any click on the view it is set on
 * dismisses that dialog.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
    final Dialog dialog;

    DismissDialogClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
