/*
 * The editor reports to this callback. EditorHelper calls only onItemTouched, on a layer's
 * ACTION_DOWN, and passes the layer's view id.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor;

/**
 * Events of the editor view and its layers.
 */
public interface EditorActionListener {
    void onToolChanged(int tool);

    void onItemTouched(ItemType itemType, int id);

    void onItemDeselected(ItemType itemType);

    void onEditorReady();

    void onItemClicked(ItemType itemType);
}
