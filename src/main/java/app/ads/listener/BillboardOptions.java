package app.ads.listener;

/**
 * What the app passes to a billboard show: its callback.
 */
public interface BillboardOptions extends AdCallback {
}
