package com.glossomads.sdk;

/**
 * The outcome of a reward ad: whether it was watched to the end, and its placement.
 */
public class RewardInfo {
    private final boolean completed;
    private final String placementId;

    public RewardInfo(boolean completed, String placementId) {
        this.completed = completed;
        this.placementId = placementId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getPlacementId() {
        return placementId;
    }
}
