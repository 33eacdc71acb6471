package com.glossomads.sdk;

/**
 * What a loaded feed ad is: the app, the placement and the advertiser.
 */
public class AdLoadInfo {
    private final String appId;
    private final String placementId;
    private final String advertiserId;

    public AdLoadInfo(String appId, String placementId, String advertiserId) {
        this.appId = appId;
        this.placementId = placementId;
        this.advertiserId = advertiserId;
    }

    public String getAppId() {
        return appId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }
}
