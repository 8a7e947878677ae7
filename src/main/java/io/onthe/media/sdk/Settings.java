package io.onthe.media.sdk;

/**
 * Process-wide switches of the tracker.
 */
class Settings {
    /** Adds body-level logging to the tracker's HTTP client and writes refusals to the log. */
    static volatile boolean debugMode = false;
    /** Cached network state, refreshed before each event. */
    static volatile boolean isInternetConnected = true;
}
