/*
 * Wraps the server's list of art effects together with the response code and message inherited
 * from ResponseCodeModel.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjmodels;

import java.util.List;

/**
 * The art effects the server offers.
 */
public class ArtEffectsData extends ResponseCodeModel {
    private List<ArtEffect> artEffects;

    public List<ArtEffect> getArtEffects() {
        return artEffects;
    }
}
