/*
 * The four kinds of ad. AdInfo.fromJson maps the server's type string to them by exact name.
 */
package app.ads.model;

public enum AdType {
    FEED,
    INTERSTITIAL,
    BILL_BOARD,
    REWARD
}
