package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), with the
 * names the app calls: FishBunCreator. textOnImagesSelectionLimitReached / textOnNothingSelected
 * are the messages for too many / too few; startAlbum opens PickerActivity for request code 27 (the
 * picked images come back as the ArrayList<Uri> extra "intent_path"). setAllViewTitle and the short
 * g, b and k (album view title and look options of the real picker, which shows no albums here) are
 * taken and left unused.
 */
public class FishBunCreator {

    private final Activity activity;
    private final Intent intent;

    FishBunCreator(Activity activity, GlideAdapter imageAdapter) {
        this.activity = activity;
        intent = new Intent(activity, PickerActivity.class);
        PickerActivity.imageAdapter = imageAdapter;
    }

    public FishBunCreator setMaxCount(int maxCount) {
        intent.putExtra("max", maxCount);
        return this;
    }

    public FishBunCreator setMinCount(int minCount) {
        intent.putExtra("min", minCount);
        return this;
    }

    public FishBunCreator setPickerSpanCount(int spanCount) {
        intent.putExtra("span", spanCount);
        return this;
    }

    /**
     * Only the bar color is passed on; the status bar color and the light status bar flag are
     * ignored, unlike FishBun, which applies them.
     */
    public FishBunCreator setActionBarColor(int color, int statusBarColor, boolean lightStatusBar) {
        intent.putExtra("barColor", color);
        return this;
    }

    public FishBunCreator setActionBarTitleColor(int titleColor) {
        intent.putExtra("titleColor", titleColor);
        return this;
    }

    public FishBunCreator g(boolean value) {
        return this;
    }

    public FishBunCreator b(boolean value) {
        return this;
    }

    public FishBunCreator k(boolean value) {
        return this;
    }

    public FishBunCreator setAllViewTitle(String allViewTitle) {
        return this;
    }

    public FishBunCreator setSelectedImages(ArrayList<Uri> selected) {
        intent.putParcelableArrayListExtra("selected", selected);
        return this;
    }

    public FishBunCreator setActionBarTitle(String title) {
        intent.putExtra("title", title);
        return this;
    }

    public FishBunCreator textOnImagesSelectionLimitReached(String limitReached) {
        intent.putExtra("limitMessage", limitReached);
        return this;
    }

    public FishBunCreator textOnNothingSelected(String nothingSelected) {
        intent.putExtra("minMessage", nothingSelected);
        return this;
    }

    public void startAlbum() {
        activity.startActivityForResult(intent, FishBun.FISHBUN_REQUEST_CODE);
    }
}
