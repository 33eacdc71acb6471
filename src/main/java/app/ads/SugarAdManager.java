package app.ads;

import ad.view.AdConfig;
import ads.library.log.Logger;
import app.ads.AdEventSender.AdEvent;
import app.ads.listener.AdCallback;
import app.ads.log.AdLogger;
import app.ads.model.AdInfo;
import app.ads.model.AdType;

import com.glossomads.sdk.HorizontalPosition;
import com.glossomads.sdk.VerticalPosition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the pending full-screen or billboard show and the playback state that outlives a view,
 * reports through AdEventSender and tells the show's AdCallback of its start, finish and close.
 */
public class SugarAdManager {
    public interface SugarAdListener {
        void onCloseRequested();
    }

    private static final SugarAdManager instance = new SugarAdManager();
    private static final List<SugarAdListener> listeners = new CopyOnWriteArrayList<>();
    private static boolean showing;
    private static String adId;
    private static AdInfo adInfo;
    private static AdCallback callback;
    private static VerticalPosition from;
    private static HorizontalPosition position;

    private AdEvent viewStatus = AdEvent.AD_NONE;
    private int playPosition;
    private boolean skipped;
    private final Set<String> reported = new HashSet<>();

    private SugarAdManager() { }

    public static SugarAdManager getInstance() {
        return instance;
    }

    /**
     * Checks run in order: network, ready ad, ad type, a show already under way.
     */
    public static boolean canShow(String placementId, AdType type) {
        if (!AdManager.isNetworkAvailable()) {
            AdLogger.logNetworkError(type, placementId);
        } else if (!AdRepository.hasReadyAd(placementId)) {
            AdLogger.logNotReady(type, placementId);
        } else if (!AdRepository.isValidAdType(placementId)) {
            AdLogger.logInvalidAdType(type, placementId);
        } else if (showing) {
            AdLogger.logAlreadyShowing(type, placementId);
        } else {
            return true;
        }
        return false;
    }

    public static void markShown() {
        showing = true;
    }

    /**
     * No ad will show, so a later show can start.
     */
    public static void notifyNoAd() {
        showing = false;
    }

    public static void prepare(String placementId, AdInfo info, AdCallback cb, VerticalPosition vertical, HorizontalPosition horizontal) {
        adId = placementId;
        adInfo = info;
        callback = cb;
        from = vertical;
        position = horizontal;
        instance.viewStatus = AdEvent.AD_NONE;
        instance.playPosition = 0;
        instance.skipped = false;
        instance.reported.clear();
    }

    public static void clearPending() {
        adId = null;
        adInfo = null;
        callback = null;
        showing = false;
    }

    /**
     * The pending show's config, or null when nothing is pending.
     */
    public static AdConfig createConfig(boolean overlay) {
        return adInfo == null ? null : new AdConfig(adId, adInfo, overlay, from, position);
    }

    public static AdCallback getCallback() {
        return callback;
    }

    public static void reportEvent(AdEvent event) {
        instance.reported.add(key(event, null));
        AdEventSender.sendEvent(adInfo, event);
    }

    public static void reportEventWithTime(AdEvent event, int msec) {
        instance.reported.add(key(event, null));
        AdEventSender.sendEventWithTime(adInfo, event, msec);
    }

    public static void reportPoint(String point) {
        instance.reported.add(key(AdEvent.AD_POINT, point));
        AdEventSender.sendPlayedPoint(adInfo, point);
    }

    /**
     * A close or an error ends the show, so that the app may start the next one from its callback.
     */
    public static void notifyState(AdEvent state) {
        if (state == AdEvent.AD_CLOSE || state == AdEvent.AD_ERROR) {
            showing = false;
        }
        if (callback == null) {
            return;
        }
        if (state == AdEvent.AD_START) {
            callback.onGlossomAdsVideoStart(adId);
        } else if (state == AdEvent.AD_FINISH || state == AdEvent.AD_ERROR) {
            callback.onGlossomAdsVideoFinish(adId, state == AdEvent.AD_FINISH);
        } else if (state == AdEvent.AD_CLOSE) {
            callback.onGlossomAdsVideoClose(adId);
        }
    }

    public static void notifySoundChange(boolean muted) {
        Logger.log("sound " + (muted ? "muted" : "on") + ": " + adId);
    }

    public static void addListener(SugarAdListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SugarAdListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks the showing view to close, as the billboard's Back does.
     */
    public static void requestClose() {
        for (SugarAdListener listener : listeners) {
            listener.onCloseRequested();
        }
    }

    public void saveStatus(AdEvent status, int playTime, boolean skipped) {
        this.viewStatus = status;
        this.playPosition = playTime;
        this.skipped = skipped;
    }

    public AdEvent getViewStatus() {
        return viewStatus;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isStarted() {
        return viewStatus != AdEvent.AD_NONE;
    }

    /**
     * What was already reported in this show is not reported again.
     */
    public boolean canReport(AdEvent state, String extra) {
        return !reported.contains(key(state, extra));
    }

    private static String key(AdEvent state, String extra) {
        return state + ":" + extra;
    }
}
