package com.glossomads.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Named numbers that the app sets for its native ads; they go into the ad request.
 */
public class NativeAdParams {
    private final Map<String, Integer> params = new HashMap<>();

    public synchronized void setParam(String key, int value) {
        params.put(key, value);
    }

    public synchronized Map<String, Integer> getParams() {
        return new HashMap<>(params);
    }
}
