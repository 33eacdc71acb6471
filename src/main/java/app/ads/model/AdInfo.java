/*
 * Turns one ad object from the server's JSON into fixed fields through fromJson, read afterwards
 * only by getters. The nested skip object becomes a SkipConfig, each tracking_events entry a
 * TrackingEvent, and an advertiser object an AdData. Absent keys fall back to defaults instead of
 * throwing: empty strings, false flags, offset 0 for skip, and -1 or null for tracking events.
 */
package app.ads.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad server answered it: its type, ids, movie and tracking URLs, skip config and
 * timed tracking events.
 */
public class AdInfo {
    /**
     * Whether and from when the ad may be skipped, and the URL that reports a skip.
     */
    public static class SkipConfig {
        private final boolean enabled;
        private final int offset;
        private final String url;

        /**
         * fromJson passes an empty object when skip is absent, so such an ad comes out not
         * skippable, with offset 0 and an empty URL.
         */
        SkipConfig(JSONObject json) {
            enabled = json.optBoolean("enabled", false);
            offset = json.optInt("offset", 0);
            url = json.optString("url");
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getOffset() {
            return offset;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A point reached at an offset (ms) of the movie. The URL is the point value that goes into
     * the point URL.
     */
    public static class TrackingEvent {
        private final int offset;
        private final String url;

        /**
         * Absent values here become -1 and null rather than 0 and empty, so a missing offset
         * differs from a point at 0 ms and a missing point from an empty one.
         */
        TrackingEvent(JSONObject json) {
            offset = json.optInt("offset", -1);
            url = json.optString("point", null);
        }

        public int getOffset() {
            return offset;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Null when the server's type string names no AdType constant.
     */
    private AdType type;
    private String campaignId;
    private String creativeId;
    private boolean rewardEnabled;
    private String movieUrl;
    private String startUrl;
    private String pauseUrl;
    private String resumeUrl;
    private String finishUrl;
    private String errorUrl;
    private String clickUrl;
    private String pointUrl;
    private SkipConfig skipConfig;
    private final List<TrackingEvent> trackingEvents = new ArrayList<>();
    private AdData adData;

    /**
     * An unknown type is kept as null, which makes the ad's type invalid.
     */
    public static AdInfo fromJson(JSONObject json) {
        AdInfo ai = new AdInfo();
        try {
            // valueOf matches exact constant names, so "REWARD" maps but "reward" or a missing
            // type throws, and the catch keeps null.
            ai.type = AdType.valueOf(json.optString("type"));
        } catch (IllegalArgumentException e) {
            ai.type = null;
        }
        ai.campaignId = json.optString("campaign_id");
        ai.creativeId = json.optString("creative_id");
        // Reward is off unless the server sends true.
        ai.rewardEnabled = json.optBoolean("reward", false);
        ai.movieUrl = json.optString("movie_url");
        ai.startUrl = json.optString("start_url");
        ai.pauseUrl = json.optString("pause_url");
        ai.resumeUrl = json.optString("resume_url");
        ai.finishUrl = json.optString("finish_url");
        ai.errorUrl = json.optString("error_url");
        ai.clickUrl = json.optString("click_url");
        ai.pointUrl = json.optString("point_url");
        JSONObject skip = json.optJSONObject("skip");
        // Building a SkipConfig in every case means getSkipConfig never returns null for an AdInfo
        // made here.
        ai.skipConfig = new SkipConfig(skip != null ? skip : new JSONObject());
        JSONArray events = json.optJSONArray("tracking_events");
        // The null check sits in the loop condition, so a missing array adds nothing, and array
        // order is kept. For example, [{"offset":5000,"point":"25"}] gives one event at offset
        // 5000 with url "25".
        for (int i = 0; events != null && i < events.length(); i++) {
            ai.trackingEvents.add(new TrackingEvent(events.optJSONObject(i)));
        }
        JSONObject advertiser = json.optJSONObject("advertiser");
        // adData stays null without an advertiser object, so getAdData callers must allow null.
        if (advertiser != null) {
            ai.adData = new AdData(advertiser.optString("advertiser_id"));
        }
        return ai;
    }

    public AdType getType() {
        return type;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public boolean isRewardEnabled() {
        return rewardEnabled;
    }

    public String getMovieUrl() {
        return movieUrl;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public String getPauseUrl() {
        return pauseUrl;
    }

    public String getResumeUrl() {
        return resumeUrl;
    }

    public String getFinishUrl() {
        return finishUrl;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getPointUrl() {
        return pointUrl;
    }

    public SkipConfig getSkipConfig() {
        return skipConfig;
    }

    /**
     * Returns the list held in this object, not a copy, so changes made by a caller are seen by
     * every later reader.
     */
    public List<TrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public AdData getAdData() {
        return adData;
    }
}
