/*
 * Holds one art effect read from the server and exposes its id and art value through getters;
 * nothing in the class sets either field.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

/**
 * One art effect: its id (what unlocks it) and the value sent to the art server.
 */
public class ArtEffect {
    private String id;
    private String artValue;

    public String getId() {
        return id;
    }

    public String getArtValue() {
        return artValue;
    }
}
