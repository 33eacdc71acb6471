/*
 * Error codes a feed ad's AdListener receives through onGlossomAdsError.
 */
package com.glossomads.sdk;

public class SdkError {
    public enum Code {
        NETWORK_ERROR,
        NO_READY,
        INVALID_AD_TYPE,
        NO_AD,
        VIDEO_PLAYER_ERROR
    }
}
