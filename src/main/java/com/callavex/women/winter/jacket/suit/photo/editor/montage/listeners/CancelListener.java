/*
 * A no-argument callback that carries no selection.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.listeners;

/**
 * The sticker sheet was closed with nothing picked.
 */
public interface CancelListener {
    void onDialogCancelled();
}
