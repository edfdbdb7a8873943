/*
 * Ad listener that overrides no callbacks, so every ad event gets AdListener's default handling.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import com.google.android.gms.ads.AdListener;

public final class ExitAdListener extends AdListener {
    ExitAdListener() {
    }
}
