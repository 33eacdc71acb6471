/*
 * Loads one feed video ad for a placement. prepareAd checks network and repository state, builds
 * an AdConfig and downloads the movie file into the cache. requestAd reports the outcome to the
 * listener and retries once after two seconds. After a successful load the view is built with
 * loadAdView and played with showAd, and release tears down the view and drops all references. The
 * loading flag blocks overlapping requests and is cleared by both notify methods.
 */
package app.ads;

import android.app.Activity;
import android.view.View;

import ad.view.AdConfig;
import app.ads.error.AdError;
import app.ads.listener.AdListener;
import app.ads.log.AdLogger;
import app.ads.model.AdData;
import app.ads.model.AdInfo;
import app.ads.model.AdType;

import ads.library.util.Scheduler;

import com.glossomads.sdk.AdLoadInfo;
import com.glossomads.sdk.NativeAdView;
import com.glossomads.sdk.SdkError;

import java.io.File;

/*
 フィードの動画広告を制御するためのクラス
 */
public class FeedAdLoader {
    private Activity activity;
    private String appId;
    private String placementId;

    private AdConfig config;
    private File adFile;
    private boolean loading = false;
    private AdListener listener;
    private NativeAdView adView;
    /**
     * Set by prepareAd on failure and passed to the listener by the delayed retry.
     */
    private SdkError.Code lastError;

    public FeedAdLoader(Activity activity, String placementId) {
        this.activity = activity;
        // appId is captured once at construction; if AdManager has none yet, it stays null for
        // this loader.
        this.appId = AdManager.getInstance().getAppId();
        this.placementId = placementId;
    }

    private void notifyError(SdkError.Code error) {
        if (listener != null && error != null) {
            listener.onGlossomAdsError(error);
        }

        loading = false;
    }

    private void notifyLoadFinish() {
        if (listener != null) {
            String advertiserId = "";
            // config is non-null here because this runs only after prepareAd returned true.
            AdData data = config.getAd().getAdData();

            if (data != null) {
                advertiserId = data.getAdvertiserId();
            }

            listener.onGlossomAdsLoadFinish(new AdLoadInfo(appId, placementId, advertiserId));
        }

        loading = false;
    }

    private void destroyAdView() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    protected void release() {
        destroyAdView();
        listener = null;
        adFile = null;
        config = null;
        activity = null;
    }

    protected void setAdSize(int h, int w) {
        if (adView != null) {
            adView.setAdSize(h, w);
        }
    }

    protected void setListener(AdListener listener) {
        this.listener = listener;
    }

    protected View getAdView() {
        return adView;
    }

    protected void loadAdView(int h, int w) {
        // Does nothing until prepareAd has downloaded a file, and destroys any previous view
        // first. The view constructor takes width before height, while this method takes height
        // first.
        if (adFile == null) {
            return;
        }

        destroyAdView();
        config.setHeight(h);
        config.setWidth(w);
        adView = new NativeAdView(activity, w, h);
        adView.setGlossomAdsNativeAdListener(listener);
        adView.load(appId, config, adFile);
    }

    protected boolean prepareAd() {
        SdkError.Code failure = null;

        if (!AdManager.isNetworkAvailable()) {
            AdLogger.logNetworkError(AdType.FEED, placementId);
            failure = SdkError.Code.NETWORK_ERROR;
        } else if (!AdRepository.hasReadyAd(placementId)) {
            AdLogger.logNotReady(AdType.FEED, placementId);
            failure = SdkError.Code.NO_READY;
        } else if (!AdRepository.isValidAdType(placementId)) {
            AdLogger.logInvalidAdType(AdType.FEED, placementId);
            failure = SdkError.Code.INVALID_AD_TYPE;
        } else {
            AdInfo ai = AdRepository.getAdInfo(placementId, AdType.FEED);

            if (ai != null) {
                config = new AdConfig(placementId, ai);

                try {
                    // A download failure falls through to NO_AD, as does a null AdInfo.
                    adFile = AdFileCache.getInstance().download(config.getAd().getMovieUrl(), config.getAdId());
                    return true;
                } catch (AdError adError) {
                    // NOP
                }
            }

            failure = SdkError.Code.NO_AD;
        }

        lastError = failure;
        return false;
    }

    protected void requestAd() {
        if (loading) {
            return;
        }
        loading = true;

        // A first success notifies at once. Otherwise loading stays true until the delayed retry
        // finishes, so calls during those two seconds are ignored, and the error reported is the
        // one from the second attempt.
        if (prepareAd()) {
            notifyLoadFinish();
        } else {
            // retry once after a short delay before reporting the failure
            Scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (prepareAd()) {
                        notifyLoadFinish();
                    } else {
                        notifyError(lastError);
                    }
                }
            }, 2000L);
        }
    }

    protected void showAd() {
        if (adView != null) {
            adView.show();
        } else {
            // Calling this before loadAdView reports VIDEO_PLAYER_ERROR and clears loading.
            notifyError(SdkError.Code.VIDEO_PLAYER_ERROR);
        }
    }
}
