/*
 * Callback carrying a placement id and whether its ad load succeeded.
 */
package app.ads.listener;

public interface AdEventListener {
    void onLoadResult(String placementId, boolean loaded);
}
