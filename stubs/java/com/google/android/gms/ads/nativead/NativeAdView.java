package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/*
 * Stand-in for Google Mobile Ads (not served here in a version that fits the code; an ad service is
 * not rebuilt). Interstitial and rewarded ads load at once and, when shown, report shown and then
 * dismissed (a rewarded ad earns its reward first); banner and native loads fail, so their places
 * stay empty.
 */
public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View callToActionView;
    private View iconView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here; the SDK binds the ad to this view so that it can record impressions and
     * clicks.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    /**
     * Ignored here, unlike the SDK, which keeps the media view and fills it with the ad's media.
     */
    public void setMediaView(MediaView view) {
    }

    public void destroy() {
    }
}
