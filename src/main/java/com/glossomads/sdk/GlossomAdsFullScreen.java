/*
 * Hosts one OverlayAdView for the pending show. onCreate builds it from createConfig, registers
 * the activity as its playback listener, then prepares it; onPrepared starts the ad, and
 * onAdCompleted releases the view and finishes. Pause, resume, Back and destroy are passed on to
 * the view.
 */
package com.glossomads.sdk;

import android.app.Activity;
import android.os.Bundle;

import ad.view.AdConfig;
import ad.view.OverlayAdView;
import app.ads.SugarAdManager;

/**
 * The full-screen activity: shows the pending interstitial or reward ad and finishes when it
 * completes.
 */
public class GlossomAdsFullScreen extends Activity implements OverlayAdView.PlaybackListener {
    protected OverlayAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdConfig config = createConfig();
        // With nothing pending the activity finishes at once and adView stays null, which is why
        // the other lifecycle methods check it.
        if (config == null) {
            finish();
            return;
        }
        adView = new OverlayAdView(this, config);
        adView.setSugarAdViewListener(this);
        // An overlay config gets no content view here.
        if (!config.isOverlay()) {
            setContentView(adView);
        }
        adView.prepareAd();
    }

    /**
     * Subclasses override this; here the config asks for no overlay.
     */
    protected AdConfig createConfig() {
        return SugarAdManager.createConfig(false);
    }

    @Override
    public void onPrepared() {
        adView.startAd();
    }

    @Override
    public void onAdCompleted() {
        adView.release();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pauseAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resumeAd();
        }
    }

    @Override
    public void onBackPressed() {
        if (adView != null) {
            // Back asks the view to close instead of finishing the activity directly.
            adView.closeAd(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.release();
        }
        super.onDestroy();
    }
}
