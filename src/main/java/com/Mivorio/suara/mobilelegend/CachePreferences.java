/*
 * Fixed switches for the offline cache: both methods return true, so callers always take the
 * cache-enabled and auto-download paths.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * The offline cache settings. The app has no settings screen, so both hold their defaults.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Whether the cache is used: downloads and deletes are made, and cached files are kept. When
     * off, the screens clear the downloaded flags.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether the screens queue again the downloads left QUEUED. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
