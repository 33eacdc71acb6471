/*
 * Process-wide entry point for the ad layer: a lazily created singleton that holds the current
 * Activity, per-placement load state, extra request parameters and listeners. init validates
 * placement ids and parses a comma-separated parameter string. The first successful init also
 * starts tracking, network monitoring and the event queue, and each successful init registers its
 * ids with AdRepository. Load results arrive through onLoadResult, which updates adStates and
 * notifies listeners only on a change. The show methods are gated by SugarAdManager.canShow and
 * launch an Activity. Network changes and pause/resume both go through setConnected, which has no
 * effect on the repository or queue while paused.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.ads.listener.AdCallback;
import app.ads.listener.AdEventListener;
import app.ads.listener.BillboardOptions;
import app.ads.listener.GlobalAdCallback;
import app.ads.log.AdLogger;
import app.ads.model.AdInfo;
import app.ads.model.AdType;

import ads.library.device.DeviceInfo;
import app.events.EventQueue;
import ads.library.util.CommonUtils;

import com.glossomads.sdk.GlossomAdsFullScreen;
import com.glossomads.sdk.GlossomBillboardAdActivity;
import com.glossomads.sdk.HorizontalPosition;
import com.glossomads.sdk.VerticalPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdManager {
    /*
     Ad Load status
     */
    public enum LoadResult {
        NONE, SUCCESS, FAILURE
    }

    /*
     Ad readiness state
     */
    public enum AdStatus {
        NULL, WAIT, READY
    }

    /**
     * Static, so it survives reset(), which only clears instance; getContext, getActivity and
     * isNetworkAvailable all read it.
     */
    private static Activity currentActivity;
    private static AdManager instance;
    /**
     * Static and only ever set to true, so the one-time startup in init runs at most once per
     * process, even after reset().
     */
    private static boolean initialized;
    private String appId;
    private boolean enabled;
    /**
     * Static; while true, setConnected records the flag but leaves AdRepository and EventQueue
     * untouched.
     */
    private static boolean paused;
    private boolean connected;

    private NetworkMonitor connectivityReceiver;
    private HashMap<String, String> extraParams;
    GlobalAdCallback callback;
    List<AdEventListener> listeners = new ArrayList<>();
    private boolean loaded;
    /**
     * Per-placement readiness: an absent or NULL entry reads as LoadResult.NONE, READY reads as
     * SUCCESS and WAIT reads as FAILURE.
     */
    private ConcurrentHashMap<String, AdStatus> adStates = new ConcurrentHashMap<>();
    private EventQueue.EventListener eventListener;

    private AdManager() { }

    /**
     * A null AdInfo ends in notifyNoAd and launches nothing. Otherwise SugarAdManager is handed
     * the ad before the Activity starts, so the launched Activity can pick it up. This relies on
     * the static current Activity being set.
     */
    private void startAdActivity(String placementId, AdInfo ai, AdCallback cb, VerticalPosition from, HorizontalPosition position, Class<?> clazz) {
        if (ai == null) {
            SugarAdManager.notifyNoAd();
            return;
        }

        SugarAdManager.prepare(placementId, ai, cb, from, position);

        Activity activity = AdManager.getInstance().getActivity();
        Intent intent = new Intent(activity, clazz);
        activity.startActivity(intent);

    }

    /**
     * Parses "key:value,key:value". Six fixed keys, plus bid_floor_<id> for each given placement
     * id, are stored with putParam. Any other key, and any item that does not split into exactly
     * two parts (such as "a:b:c" or "x"), is logged as unknown. Example: "engine:u,bid_floor_p1:5"
     * with ids [p1] stores both pairs.
     */
    private void parseAdParams(String src, List<String> ids) {
        if (!CommonUtils.isNotBlank(src)) {
            return;
        }

        String[] split = src.split(",");
        items: for (String s : split) {
            String[] item = s.split(":");
            if (item.length == 2) {
                String key = item[0];
                String value = item[1];
                if ("adfully_ver".equals(key)) {
                    this.putParam("adfully_ver", value);
                    continue;
                }

                if ("adstir_ver".equals(key)) {
                    this.putParam("adstir_ver", value);
                    continue;
                }

                if ("app_category".equals(key)) {
                    this.putParam("app_category", value);
                    continue;
                }

                if ("app_name".equals(key)) {
                    this.putParam("app_name", value);
                    continue;
                }

                if ("engine".equals(key)) {
                    this.putParam("engine", value);
                    continue;
                }

                if ("ver_engine".equals(key)) {
                    this.putParam("ver_engine", value);
                    continue;
                }

                for (String id: ids) {
                    if (key.equals("bid_floor_" + id)) {
                        this.putParam(key, value);
                        // The labelled continue jumps to the next comma item, so a matched bid
                        // floor skips the unknown-key log below.
                        continue items;
                    }
                }

                AdLogger.logUnknownParam(key);
                continue;
            }

            AdLogger.logUnknownParam(s);
        }
    }

    /**
     * Marks each given id NULL, so getLoadResult reports NONE and the next onLoadResult for that
     * id always notifies.
     */
    private void resetAdStates(String... ids) {
        if (adStates != null) {
            for (String id: ids) {
                adStates.put(id, AdStatus.NULL);
            }
        }

        SugarAdManager.notifyNoAd();
    }

    /**
     * Created on first call. After reset(), the next call builds a fresh instance with loaded
     * false, enabled true and empty extraParams, while the static fields keep their values.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();

            instance.loaded = false;
            instance.enabled = true;
            instance.extraParams = new HashMap<>();
        }

        return instance;
    }

    /**
     * Returns null until an Activity has been set through init or setActivity.
     */
    public static Context getContext() {
        if (currentActivity != null) {
            return currentActivity.getApplication().getApplicationContext();
        } else {
            return null;
        }
    }

    /**
     * Recomputes the connected flag on every call but registers the receiver only once per
     * instance. The listener maps NONE or ERROR to disableAds and every other type to enableAds. A
     * non-null context is required.
     */
    public static void initNetworkMonitor() {
        final AdManager manager = getInstance();
        manager.connected = NetworkMonitor.isWifiConnected(getContext())
                || NetworkMonitor.isMobileConnected(getContext());

        if (manager.connectivityReceiver != null) {
            return;
        }

        manager.connectivityReceiver = new NetworkMonitor();
        getContext().registerReceiver(manager.connectivityReceiver, NetworkMonitor.filter);
        manager.connectivityReceiver.setListener(new NetworkMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(NetworkMonitor.NetworkType type) {
                if (type == NetworkMonitor.NetworkType.NONE
                        || type == NetworkMonitor.NetworkType.ERROR) {
                    manager.disableAds();
                } else {
                    manager.enableAds();
                }
            }
        });
    }

    public static boolean isNetworkAvailable() {
        return CommonUtils.isNetworkAvailable(currentActivity);
    }

    private EventQueue.EventListener getEventListener() {
        if (eventListener == null) {
            eventListener = new EventQueue.EventListener() {
                @Override
                public void onStartEvent(String id) {
                    AdLogger.logStartEvent(id);
                }

                @Override
                public void onFinishEvent(String id, boolean finished) {
                    AdLogger.logFinishEvent(id, finished);
                }

                @Override
                public void onRetryEvent(String id, int count) {
                    AdLogger.logRetryEvent(id, count);
                }
            };
        }

        return eventListener;
    }

    public void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Order matters here: appId is stored even on an unsupported OS, and states are reset before
     * the null-Activity check. The limit counts already registered ads plus all ids passed,
     * duplicates included, so 8 registered plus 3 new gives 11 and aborts. A duplicate is skipped
     * with a log, but a single id over 1000 characters aborts the whole call.
     */
    public void init(Activity activity, String params, String appId, String... placementIds) {
        this.appId = appId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            AdLogger.logUnsupportedOs();
            return;
        }
        currentActivity = activity;
        resetAdStates(placementIds);
        if (activity == null) {
            AdLogger.logNullActivity();
            return;
        }
        if (DeviceInfo.isDisabled()) {
            AdLogger.logDisabled();
            return;
        }
        List<String> ids = CommonUtils.toList(placementIds);
        if (AdRepository.getInstance().getAdCount() + ids.size() > 10) {
            AdLogger.logTooManyAdIds();
            return;
        }
        ArrayList<String> uniqueIds = new ArrayList<>();
        boolean skip = false;
        if (ids.size() != 0) {
            for (String id : ids) {
                if (uniqueIds.contains(id)) {
                    AdLogger.logDuplicateId(id);
                    continue;
                }
                if (id.length()>1000) {
                    AdLogger.logIdTooLong(id);
                    skip = true;
                    break;
                }
                uniqueIds.add(id);
            }
        } else {
            AdLogger.logNoParams();
        }
        // Nothing is registered when an id was too long or no unique ids remain.
        if (skip || uniqueIds.size()==0)
            return;
        AdLogger.logInit(SdkInfo.getSdkVersion(), uniqueIds.toString());
        parseAdParams(params, uniqueIds);
        // One-time services; later init calls only parse parameters and register ids.
        if (!initialized) {
            AdTracker.getInstance().start();
            initNetworkMonitor();
            EventQueue.initialize(activity);
            EventQueue.setListener(getEventListener());

            initialized = true;
        }
        AdRepository.registerAdIds(uniqueIds);
    }

    public void addEventListener(AdEventListener el) {
        if (el != null) {
            listeners.add(el);
        }
    }

    public void removeEventListener(AdEventListener el) {
        if (el != null) {
            listeners.remove(el);
        }
    }

    public void setCallback(GlobalAdCallback callback) {
        this.callback = callback;
    }

    public void setNativeParam(String key, int value) {
        SdkInfo.getNativeInfo().setParam(key, value);
    }

    public void putParam(String key, String value) {
        if (CommonUtils.isBlank(key))
            return;
        extraParams.put(key, value);
    }

    /**
     * Listeners fire only on the first result for a placement or when the result flips. For
     * example, SUCCESS followed by FAILURE notifies, but a second SUCCESS does not. The collected
     * errors go only to the log.
     */
    public void onLoadResult(String placementId, boolean loaded) {
        if (listeners == null) {
            return;
        }

        LoadResult prevResult = getLoadResult(placementId);
        LoadResult result = loaded ? LoadResult.SUCCESS : LoadResult.FAILURE;
        List<String> errors = AdRepository.getAdErrors(placementId);
        String e = "";
        if(!CommonUtils.isEmpty(errors))
            e = errors.toString();

        if (prevResult.equals(LoadResult.NONE) || !prevResult.equals(result)) {
            if (loaded) {
                setAdReady(placementId);
            } else {
                setAdWaiting(placementId);
            }

            for (AdEventListener listener : listeners) {
                listener.onLoadResult(placementId, loaded);
            }

            if (loaded) {
                AdLogger.logLoadSuccess(placementId, e);
            } else {
                AdLogger.logLoadFailure(placementId, e);
            }
        }
    }

    /**
     * The flag is always stored through the singleton so that resumeAds can reapply it; while
     * paused, AdRepository and EventQueue are left unchanged.
     */
    public void setConnected(boolean connected) {
        getInstance().connected = connected;
        if (paused) {
            return;
        }

        AdRepository.setConnected(connected);
        if (connected) {
            EventQueue.resume();
        } else {
            EventQueue.pause();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns false before the first successful init, whatever AdRepository holds.
     */
    public boolean isReady(String placementId) {
        if (!initialized) {
            return false;
        }
        return AdRepository.hasReadyAd(placementId);
    }

    /**
     * markShown runs before the ad info is fetched, so a null AdInfo still returns true after
     * notifyNoAd.
     */
    public boolean showInterstitial(String placementId, AdCallback callback) {
        if (!SugarAdManager.canShow(placementId, AdType.INTERSTITIAL)) {
            return false;
        }

        SugarAdManager.markShown();
        startAdActivity(placementId, AdRepository.getAdInfo(placementId, AdType.INTERSTITIAL), callback,
                VerticalPosition.TOP, HorizontalPosition.MIDDLE, GlossomAdsFullScreen.class);

        return true;
    }

    /**
     * Defaults to VerticalPosition.BOTTOM and HorizontalPosition.LEFT.
     */
    public boolean showBillboard(String placementId, BillboardOptions options) {
        return showBillboard(placementId, options, VerticalPosition.BOTTOM, HorizontalPosition.LEFT);
    }

    public boolean showBillboard(String placementId, BillboardOptions options, VerticalPosition from, HorizontalPosition position) {
        if (!SugarAdManager.canShow(placementId, AdType.BILL_BOARD)) {
            return false;
        }

        SugarAdManager.markShown();
        startAdActivity(placementId, AdRepository.getAdInfo(placementId, AdType.BILL_BOARD), options, from, position,
                GlossomBillboardAdActivity.class);

        return true;
    }

    public Activity getActivity() {
        return currentActivity;
    }

    public LoadResult getLoadResult(String placementId) {
        if (!adStates.isEmpty() && adStates.get(placementId) != null
                && adStates.get(placementId) != AdStatus.NULL) {
            if (adStates.get(placementId) == AdStatus.READY) {
                return LoadResult.SUCCESS;
            }

            return LoadResult.FAILURE;
        }

        return LoadResult.NONE;
    }

    public boolean showReward(String placementId, AdCallback callback) {
        if (!SugarAdManager.canShow(placementId, AdType.REWARD)) {
            return false;
        }
        SugarAdManager.markShown();

        startAdActivity(placementId, AdRepository.getAdInfo(placementId, AdType.REWARD), callback,
                VerticalPosition.TOP, HorizontalPosition.MIDDLE, GlossomAdsFullScreen.class);

        return true;
    }

    public HashMap<String, String> getParams() {
        return extraParams;
    }

    public void setAdWaiting(String adId) {
        adStates.put(adId, AdStatus.WAIT);
    }

    public void resetSession() {
        SugarAdManager.clearPending();
    }

    public void setAdReady(String adId) {
        adStates.put(adId, AdStatus.READY);
    }

    public GlobalAdCallback getCallback() {
        return callback;
    }

    /**
     * Ids added after init are still recorded as keywords; the call is only logged.
     */
    public void addAdId(String id) {
        if (CommonUtils.isBlank(id)) {
            return;
        }

        if (initialized) {
            AdLogger.logAddAfterInit();
        }

        SdkInfo.addKeyword(id);
    }

    public boolean hasCallback() {
        return callback != null;
    }

    /**
     * Clears only the singleton. The static currentActivity, initialized and paused keep their
     * values, so a later init skips the one-time startup.
     */
    public void reset() {
        instance = null;
    }

    public void enableAds() {
        setConnected(true);
    }

    public void disableAds() {
        setConnected(false);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Clears paused, then reapplies the last known connection state, so the queue and repository
     * catch up with network changes that arrived while paused.
     */
    public void resumeAds() {
        if (!initialized) {
            return;
        }

        paused = false;
        setConnected(connected);
        AdRepository.resume();
    }

    /**
     * Pauses the event queue directly rather than through setConnected, so connected keeps its
     * value for resumeAds.
     */
    public void pauseAds() {
        if (!initialized) {
            return;
        }
        paused = true;
        EventQueue.pause();
        AdRepository.pause();
    }

    public boolean isInitialized() {
        return initialized;
    }

}
