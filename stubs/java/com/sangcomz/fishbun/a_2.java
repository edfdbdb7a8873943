package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sangcomz.fishbun.l.a.b.a;

import java.util.ArrayList;

/*
 * Stand-in for the FishBun multi-image picker (com.sangcomz:fishbun, not served here), under the
 * short names the app calls: FishBunCreator. h = setMaxCount, i = setMinCount, j = setPickerSpanCount,
 * c = setActionBarColor(color, statusBarColor, light), e = setActionBarTitleColor,
 * l = setSelectedImages, d = setActionBarTitle, n / o = the messages for too many / too few,
 * m = startAlbum (PickerActivity for request code 27; the picked images come back as the
 * ArrayList<Uri> extra "intent_path"). f, g, b and k (album view title and look options of the
 * real picker, which shows no albums here) are taken and left unused.
 */
public class a_2 {

    public static final int REQUEST_CODE = 27;
    public static final String INTENT_PATH = "intent_path";

    private final Activity activity;
    private final Intent intent;

    a_2(Activity activity, a imageAdapter) {
        this.activity = activity;
        intent = new Intent(activity, PickerActivity.class);
        PickerActivity.imageAdapter = imageAdapter;
    }

    public a_2 h(int maxCount) {
        intent.putExtra("max", maxCount);
        return this;
    }

    public a_2 i(int minCount) {
        intent.putExtra("min", minCount);
        return this;
    }

    public a_2 j(int spanCount) {
        intent.putExtra("span", spanCount);
        return this;
    }

    public a_2 c(int color, int statusBarColor, boolean lightStatusBar) {
        intent.putExtra("barColor", color);
        return this;
    }

    public a_2 e(int titleColor) {
        intent.putExtra("titleColor", titleColor);
        return this;
    }

    public a_2 g(boolean value) {
        return this;
    }

    public a_2 b(boolean value) {
        return this;
    }

    public a_2 k(boolean value) {
        return this;
    }

    public a_2 f(String allViewTitle) {
        return this;
    }

    public a_2 l(ArrayList<Uri> selected) {
        intent.putParcelableArrayListExtra("selected", selected);
        return this;
    }

    public a_2 d(String title) {
        intent.putExtra("title", title);
        return this;
    }

    public a_2 n(String limitReached) {
        intent.putExtra("limitMessage", limitReached);
        return this;
    }

    public a_2 o(String nothingSelected) {
        intent.putExtra("minMessage", nothingSelected);
        return this;
    }

    public void m() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
