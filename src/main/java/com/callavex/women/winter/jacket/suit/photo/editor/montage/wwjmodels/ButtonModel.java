/*
 * Describes one menu entry with a label, a key and an icon drawable resource id; all three are
 * final and set only by the constructor.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One menu entry: its label, a key and the icon drawable shown beside the label.
 */
public class ButtonModel {
    private final String name;
    private final String key;
    private final int iconId;

    public ButtonModel(String name, String key, int iconId) {
        this.name = name;
        this.key = key;
        this.iconId = iconId;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }
}
