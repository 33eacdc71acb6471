package app.ads.model;

/**
 * What the ad server tells of the advertiser.
 */
public class AdData {
    private final String advertiserId;

    public AdData(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }
}
