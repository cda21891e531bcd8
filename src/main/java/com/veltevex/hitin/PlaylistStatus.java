package com.veltevex.hitin;

/**
 * The playlist manager's status, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    STALE,
    FRESH,
    NOT_FOUND,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    EXPANDED,
    SAVED
}
