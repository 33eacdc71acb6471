package app.ads;

/**
 * One-time tracking setup at init: begins the advertising-id fetch, whose callback refreshes the
 * repository.
 */
public class AdTracker {
    private static final AdTracker instance = new AdTracker();

    private AdTracker() { }

    public static AdTracker getInstance() {
        return instance;
    }

    public void start() {
        SdkInfo.fetchAdId();
    }
}
