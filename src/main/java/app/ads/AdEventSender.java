/*
 * Maps ad playback events to the tracking URLs held in an AdInfo and queues a GET request for each
 * through EventQueue. The public send methods build optional query parameters and all funnel into
 * dispatchEvent. dispatchEvent picks the URL by event and sends nothing when the AdInfo is null or
 * the chosen URL is blank.
 */
package app.ads;

import app.ads.model.AdInfo;

import app.events.EventQueue;

import ads.library.util.CommonUtils;

import java.util.HashMap;

public class AdEventSender {
    public enum AdEvent {
        AD_NONE,
        AD_START,
        AD_PLAYBACK,
        AD_PAUSE,
        AD_RESUME,
        AD_SKIP,
        AD_FINISH,
        AD_CLOSE,
        AD_CLICK,
        AD_POINT,
        AD_ERROR
    }

    public static void sendEvent(AdInfo ai, AdEvent event) {
        dispatchEvent(ai, event, null);
    }

    public static void sendEventWithTime(AdInfo ai, AdEvent event, int msec) {
        HashMap<String, String> params = new HashMap<>();
        // Whole seconds, truncated by integer division: 2500 ms gives "2" and 999 ms gives "0".
        params.put("__EVENT_SEC__", String.valueOf(msec / 1000));

        dispatchEvent(ai, event, params);
    }

    private static void dispatchEvent(AdInfo ai, AdEvent event, HashMap<String, String> params) {
        if (ai == null) {
            return;
        }

        String url = null;

        // AD_NONE, AD_PLAYBACK and AD_CLOSE reach the default branch, which leaves url null, so no
        // request is queued for them.
        switch (event) {
            case AD_START:
                url = ai.getStartUrl();
                break;
            case AD_PAUSE:
                url = ai.getPauseUrl();
                break;
            case AD_RESUME:
                url = ai.getResumeUrl();
                break;
            case AD_FINISH:
                url = ai.getFinishUrl();
                break;
            case AD_ERROR:
                url = ai.getErrorUrl();
                break;
            case AD_SKIP:
                url = ai.getSkipConfig().getUrl();
                break;
            case AD_POINT:
                url = ai.getPointUrl();
                break;
            case AD_CLICK:
                url = ai.getClickUrl();
                break;
            default:
                break;
        }

        if (CommonUtils.isNotBlank(url)) {
            EventQueue.sendGetWithParams(url, params);
        }
    }

    public static void sendPlayedPoint(AdInfo ai, String point) {
        HashMap<String, String> params = new HashMap<>();
        params.put("__PLAYED_POINT__", point);

        dispatchEvent(ai, AdEvent.AD_POINT, params);
    }
}
