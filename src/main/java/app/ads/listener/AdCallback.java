package app.ads.listener;

/**
 * What the app hears of one full-screen or billboard show.
 */
public interface AdCallback {
    void onGlossomAdsVideoStart(String placementId);

    void onGlossomAdsVideoFinish(String placementId, boolean completed);

    void onGlossomAdsVideoClose(String placementId);
}
