/*
 * Names the steps a playlist can be in for its load, expand and save cycles, each with
 * in-progress, done, error and cancelled constants.
 */
package com.Mivorio.suara.mobilelegend;

/**
 * Where a playlist manager's last load, expand or save stands. The constant names are stored in
 * SharedPreferences and broadcast as extra.STATUS, so renaming one breaks saved values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
