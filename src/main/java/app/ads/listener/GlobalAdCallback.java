/*
 * Callback that receives the RewardInfo outcome of a reward ad.
 */
package app.ads.listener;

import com.glossomads.sdk.RewardInfo;

public interface GlobalAdCallback {
    void onGlossomAdsAdReward(RewardInfo info);
}
