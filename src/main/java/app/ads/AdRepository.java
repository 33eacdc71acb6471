/*
 * Singleton that tracks placement ids and loads their ads on one background HandlerThread.
 * registerAdIds, setConnected(true) and resume call refresh, which queues a load for each
 * placement that is neither ready nor already loading. A load posts the request to the server's
 * "/ad" path, parses the answer into AdInfo, downloads the movie and stores the info, or records a
 * failure reason. Each outcome is posted to AdManager.onLoadResult on the main thread.
 */
package app.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ads.library.util.CommonUtils;

import app.ads.error.AdError;
import app.ads.model.AdInfo;
import app.ads.model.AdType;

import net.jalvovia.HttpResult;
import net.jalvovia.HttpTask;
import net.jalvovia.TextRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the registered placement ids and loads each one's ad from the ad server, whose address is
 * the system property "ads.server". An ad is ready when its info is held and its movie cached.
 */
public class AdRepository {
    private static final AdRepository instance = new AdRepository();

    /**
     * Copy-on-write so refresh can iterate while registerAdIds appends; registration order is the
     * order in which loads are queued.
     */
    private final List<String> adIds = new CopyOnWriteArrayList<>();
    private final Map<String, AdInfo> ads = new ConcurrentHashMap<>();
    /**
     * Failure reasons per placement, oldest first; the whole entry is removed on the next
     * successful load.
     */
    private final Map<String, List<String>> errors = new ConcurrentHashMap<>();
    /**
     * Ids with a load queued or running: Set.add returning false stops a second post, and the
     * finally block in load frees the id.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because callers write these flags and the loader thread reads them.
     */
    private volatile boolean connected = true;
    private volatile boolean paused;
    private Handler handler;

    private AdRepository() { }

    public static AdRepository getInstance() {
        return instance;
    }

    public int getAdCount() {
        return adIds.size();
    }

    public static void registerAdIds(List<String> ids) {
        // Duplicates are skipped, so registering the same id twice keeps one entry.
        for (String id : ids) {
            if (!instance.adIds.contains(id)) {
                instance.adIds.add(id);
            }
        }
        instance.refresh();
    }

    /**
     * Loads, one at a time on the loader thread, every registered placement that is not ready and
     * not already loading, while connected and not paused.
     */
    public void refresh() {
        if (!connected || paused) {
            return;
        }
        for (final String id : adIds) {
            if (!hasReadyAd(id) && loading.add(id)) {
                // All loads go to the same loader looper, so they run one after another.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        load(id);
                    }
                });
            }
        }
    }

    public static boolean hasReadyAd(String placementId) {
        AdInfo ai = instance.ads.get(placementId);
        // Both the info and its cached movie are required; if the cache file disappears, the
        // placement is no longer ready and the next refresh reloads it.
        return ai != null && AdFileCache.getInstance().isCached(ai.getMovieUrl(), placementId);
    }

    public static boolean isValidAdType(String placementId) {
        AdInfo ai = instance.ads.get(placementId);
        return ai != null && ai.getType() != null;
    }

    /**
     * Null when no ad is held for the placement or the held ad is of another type.
     */
    public static AdInfo getAdInfo(String placementId, AdType type) {
        AdInfo ai = instance.ads.get(placementId);
        return ai != null && ai.getType() == type ? ai : null;
    }

    public static List<String> getAdErrors(String placementId) {
        return instance.errors.get(placementId);
    }

    public static void setConnected(boolean connected) {
        instance.connected = connected;
        if (connected) {
            instance.refresh();
        }
    }

    public static void pause() {
        // Only stops new work: loads already queued return at their own check without sending a
        // result.
        instance.paused = true;
    }

    public static void resume() {
        instance.paused = false;
        instance.refresh();
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("adsLoader");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private void load(String id) {
        try {
            // Checked again at run time because the state may have changed since refresh queued
            // this load; returning here sends no result, and finally still frees the id.
            if (!connected || paused) {
                return;
            }
            String server = System.getProperty("ads.server");
            if (CommonUtils.isBlank(server)) {
                fail(id, "the ads.server setting is not set");
                return;
            }
            final HttpResult[] result = new HttpResult[1];
            new TextRequest(AdManager.getContext(), new HttpTask.Callback() {
                @Override
                public void onResult(HttpResult r) {
                    result[0] = r;
                }
            }, server + "/ad", HttpTask.HttpMethod.POST, buildRequest(id)).execute();
            // The request runs on this thread; a missing result and a non-success status both
            // count as failure.
            if (result[0] == null || !result[0].isSuccess()) {
                fail(id, result[0] == null ? "request could not be made" : result[0].getReason());
                return;
            }
            JSONObject answer = new JSONObject(result[0].getBody());
            // An answer that has an "error" field fails with that field's text.
            if (answer.has("error")) {
                fail(id, answer.optString("error"));
                return;
            }
            AdInfo ai = AdInfo.fromJson(answer);
            // The movie is downloaded before the info is stored, so a failed download throws
            // AdError, leaves no info held and keeps hasReadyAd false.
            AdFileCache.getInstance().download(ai.getMovieUrl(), id);
            ads.put(id, ai);
            errors.remove(id);
            notifyResult(id, true);
        } catch (JSONException e) {
            fail(id, "bad answer: " + e.getMessage());
        } catch (AdError e) {
            fail(id, e.getMessage());
        } finally {
            loading.remove(id);
        }
    }

    private JSONObject buildRequest(String id) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("app_id", AdManager.getInstance().getAppId());
        request.put("placement_id", id);
        // Looks up "bid_floor_" plus the id in AdManager's params; org.json's put with a null
        // value removes the key, so a missing param leaves the field out.
        request.put("bid_floor", AdManager.getInstance().getParams().get("bid_floor_" + id));
        request.put("sdk_version", SdkInfo.getSdkVersion());
        request.put("sdk_version_code", SdkInfo.getSdkVersionCode());
        request.put("os", SdkInfo.getOsName());
        request.put("model", SdkInfo.getDeviceModel());
        request.put("ip", SdkInfo.getIpAddress());
        request.put("ifa", SdkInfo.getAdId());
        request.put("lmt", SdkInfo.getLimitAdTrackingFlag());
        request.put("app_name", SdkInfo.getAppName());
        request.put("app_category", SdkInfo.getAppCategory());
        request.put("engine", SdkInfo.getEngine());
        request.put("ver_engine", SdkInfo.getEngineVersion());
        request.put("adfully_ver", SdkInfo.getAdfullyVersion());
        request.put("adstir_ver", SdkInfo.getAdstirVersion());
        request.put("native_params", new JSONObject(SdkInfo.getNativeInfo().getParams()));
        request.put("keyword_match", SdkInfo.containsKeyword());
        return request;
    }

    private void fail(String id, String reason) {
        // Dropping the info means a failed reload also makes a placement that held info not ready.
        ads.remove(id);
        errors.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(reason);
        notifyResult(id, false);
    }

    private void notifyResult(final String id, final boolean loaded) {
        // Posted to the main looper, so onLoadResult runs on the main thread whichever thread
        // reports the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().onLoadResult(id, loaded);
            }
        });
    }
}
