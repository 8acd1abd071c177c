/*
 * Lists the states a playlist manager passes through while loading, saving and expanding a list,
 * including failed and cancelled outcomes.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

/**
 * Status of a playlist manager. The names are stored in its preferences and sent as its STATUS
 * extra, so a renamed constant breaks what is read back.
 */
enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED,
    ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
