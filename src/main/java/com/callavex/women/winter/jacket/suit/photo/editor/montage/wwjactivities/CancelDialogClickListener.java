/*
 * A stateless dialog button listener whose only action is to dismiss the dialog it was clicked in;
 * the single INSTANCE can serve any dialog.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public static final CancelDialogClickListener INSTANCE = new CancelDialogClickListener();

    CancelDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
