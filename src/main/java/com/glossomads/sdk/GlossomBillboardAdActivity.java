package com.glossomads.sdk;

import android.util.DisplayMetrics;

import ad.view.AdConfig;
import app.ads.SugarAdManager;

/**
 * The billboard activity: the ad floats over the app as an overlay window, placed by the given
 * positions.
 */
public class GlossomBillboardAdActivity extends GlossomAdsFullScreen {
    /**
     * Starts from the screen's size; the overlay view turns it into its 16:9 box.
     */
    @Override
    protected AdConfig createConfig() {
        AdConfig config = SugarAdManager.createConfig(true);
        if (config != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            config.setWidth(metrics.widthPixels);
            config.setHeight(metrics.heightPixels);
        }
        return config;
    }

    @Override
    public void onBackPressed() {
        SugarAdManager.requestClose();
    }
}
