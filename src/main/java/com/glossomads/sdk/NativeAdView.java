/*
 * Feed ad view that gives InlineAdView app-facing names: setAdSize, show and destroy map to
 * resize, startPlayback and releaseView.
 */
package com.glossomads.sdk;

import android.content.Context;

import ad.view.InlineAdView;

/**
 * The feed ad's view, for the app's layout.
 */
public class NativeAdView extends InlineAdView {
    public NativeAdView(Context context, int width, int height) {
        super(context, width, height);
    }

    /**
     * Takes height first but passes width first.
     */
    public void setAdSize(int height, int width) {
        resize(width, height);
    }

    public void show() {
        startPlayback();
    }

    public void destroy() {
        releaseView();
    }
}
