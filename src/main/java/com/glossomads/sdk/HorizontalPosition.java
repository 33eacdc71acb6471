/*
 * Horizontal placement kept with the pending show and passed into its AdConfig.
 */
package com.glossomads.sdk;

public enum HorizontalPosition {
    LEFT, MIDDLE, RIGHT
}
