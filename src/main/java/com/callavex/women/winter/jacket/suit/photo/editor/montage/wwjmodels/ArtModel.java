/*
 * Pairs a form field name with its value for a request to the art server; the name is fixed at
 * construction, while setArtValue can replace the value later.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One form field sent to the art server: its name and value.
 */
public class ArtModel {
    private final String artName;
    private String artValue;

    public ArtModel(String artName, String artValue) {
        this.artName = artName;
        this.artValue = artValue;
    }

    public String getArtName() {
        return artName;
    }

    public String getArtValue() {
        return artValue;
    }

    public void setArtValue(String artValue) {
        this.artValue = artValue;
    }
}
