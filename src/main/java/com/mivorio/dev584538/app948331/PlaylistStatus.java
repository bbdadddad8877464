package com.mivorio.dev584538.app948331;

/**
 * The state of the playlist manager's last request, stored by name in shared preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** A saved playlist was read and is young enough. */
    FRESH,
    /** A saved playlist was read but is older than the allowed age (or dated in the future). */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
