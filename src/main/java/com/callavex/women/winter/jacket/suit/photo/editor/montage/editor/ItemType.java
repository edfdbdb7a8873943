/*
 * A one-value enum that listener calls pass to say which kind of layer is meant.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.editor;

/**
 * The kinds of layer the editor holds.
 */
public enum ItemType {
    IMAGE
}
