package app.ads.listener;

import com.glossomads.sdk.AdLoadInfo;
import com.glossomads.sdk.SdkError;

/**
 * What the app hears of a feed ad.
 */
public interface AdListener {
    void onGlossomAdsError(SdkError.Code error);

    void onGlossomAdsLoadFinish(AdLoadInfo info);

    void onGlossomAdsVideoStart(String placementId);

    void onGlossomAdsVideoFinish(String placementId);
}
