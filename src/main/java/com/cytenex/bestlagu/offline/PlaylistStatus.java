/*
 * The values fall into the load, expand and save phases, with UNKNOWN outside all three.
 */
package com.cytenex.bestlagu.offline;

/**
 * The last state of a playlist service's work, as it stores it in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
