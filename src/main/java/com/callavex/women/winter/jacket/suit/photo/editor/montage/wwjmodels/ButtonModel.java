package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One menu entry: its label, a key and the icon drawable shown beside the label.
 */
public class ButtonModel {
    private final String name;
    private final String key;
    private final int id;

    public ButtonModel(String name, String key, int id) {
        this.name = name;
        this.key = key;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
