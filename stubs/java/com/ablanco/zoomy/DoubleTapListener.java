package com.ablanco.zoomy;

import android.view.View;

/**
 * Stand-in for Zoomy's double-tap listener (not served here): told of a double tap on the target
 * view.
 */
public interface DoubleTapListener {
    void onDoubleTap(View view);
}
