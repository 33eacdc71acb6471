/*
 * Builds each SDK log message by string concatenation and hands it to Logger.log, one call per
 * method, keeping no state of its own. The methods fall into groups: init failures and setup, load
 * results, event requests, refusals to show, and playback steps. The playback group funnels
 * through logPlayback so that those lines share one layout.
 */
package app.ads.log;

import ads.library.log.Logger;

import app.ads.model.AdType;

/**
 * The SDK's log lines, one plain line each.
 */
public class AdLogger {
    public static void logUnsupportedOs() {
        Logger.log("this OS version is not supported");
    }

    public static void logNullActivity() {
        Logger.log("init failed: activity is null");
    }

    public static void logDisabled() {
        Logger.log("init failed: ads are disabled on this device");
    }

    /**
     * The number appears only in the message text; no count is checked here.
     */
    public static void logTooManyAdIds() {
        Logger.log("init failed: more than 10 placement ids");
    }

    /**
     * Reports a skipped id, not a failure, unlike the neighbouring init messages.
     */
    public static void logDuplicateId(String id) {
        Logger.log("duplicate placement id skipped: " + id);
    }

    /**
     * The limit is only message text; no length is measured here.
     */
    public static void logIdTooLong(String id) {
        Logger.log("init failed: placement id longer than 1000 characters: " + id);
    }

    public static void logNoParams() {
        Logger.log("init failed: no placement ids");
    }

    public static void logInit(String sdkVersion, String ids) {
        Logger.log("init (sdk " + sdkVersion + ") placement ids " + ids);
    }

    public static void logUnknownParam(String param) {
        Logger.log("unknown param ignored: " + param);
    }

    public static void logAddAfterInit() {
        Logger.log("placement id added after init");
    }

    public static void logAdId(String adId) {
        Logger.log("advertising id: " + adId);
    }

    public static void logNoAdId() {
        Logger.log("no advertising id");
    }

    /**
     * The errors text is appended after a space as given, so a null prints as the word null.
     */
    public static void logLoadSuccess(String placementId, String errors) {
        Logger.log("ad loaded: " + placementId + " " + errors);
    }

    public static void logLoadFailure(String placementId, String errors) {
        Logger.log("ad load failed: " + placementId + " " + errors);
    }

    public static void logStartEvent(String url) {
        Logger.log("event start: " + url);
    }

    /**
     * Success prints as true or false, e.g. "event finish: u success=false".
     */
    public static void logFinishEvent(String url, boolean success) {
        Logger.log("event finish: " + url + " success=" + success);
    }

    /**
     * The count is printed as passed, e.g. "event retry: u count=2".
     */
    public static void logRetryEvent(String url, int count) {
        Logger.log("event retry: " + url + " count=" + count);
    }

    /**
     * The four refusal messages follow the order of checks in SugarAdManager.canShow, which logs
     * only the first one that fails. The type prints by enum name, e.g. "REWARD p1: no network".
     */
    public static void logNetworkError(AdType type, String placementId) {
        Logger.log(type + " " + placementId + ": no network");
    }

    public static void logNotReady(AdType type, String placementId) {
        Logger.log(type + " " + placementId + ": no ready ad");
    }

    public static void logInvalidAdType(AdType type, String placementId) {
        Logger.log(type + " " + placementId + ": invalid ad type");
    }

    public static void logAlreadyShowing(AdType type, String placementId) {
        Logger.log(type + " " + placementId + ": another ad is showing");
    }

    /**
     * Unlike the playback lines, this line also carries the campaign id.
     */
    public static void logImpression(String campaignId, String placementId, String creativeId) {
        Logger.log("impression campaign=" + campaignId + " placement=" + placementId + " creative=" + creativeId);
    }

    public static void logStart(String placementId, String creativeId) {
        logPlayback("start", placementId, creativeId);
    }

    public static void logPause(String placementId, String creativeId) {
        logPlayback("pause", placementId, creativeId);
    }

    public static void logResume(String placementId, String creativeId) {
        logPlayback("resume", placementId, creativeId);
    }

    public static void logReplay(String placementId, String creativeId) {
        logPlayback("replay", placementId, creativeId);
    }

    public static void logSkip(String placementId, String creativeId) {
        logPlayback("skip", placementId, creativeId);
    }

    public static void logFinish(String placementId, String creativeId) {
        logPlayback("finish", placementId, creativeId);
    }

    public static void logClick(String placementId, String creativeId) {
        logPlayback("click", placementId, creativeId);
    }

    /**
     * The code and message join the action text. For example, code 2 with AdError's default
     * message gives "error 2 movie file is not cached placement=p1 creative=c1".
     */
    public static void logError(String placementId, String creativeId, int code, String message) {
        logPlayback("error " + code + " " + message, placementId, creativeId);
    }

    /**
     * Shared layout of playback lines: the action, then placement= and creative=, e.g. "skip
     * placement=p1 creative=c9". Null ids print as null.
     */
    private static void logPlayback(String what, String placementId, String creativeId) {
        Logger.log(what + " placement=" + placementId + " creative=" + creativeId);
    }
}
