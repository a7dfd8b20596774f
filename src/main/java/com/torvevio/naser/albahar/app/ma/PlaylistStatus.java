/*
 * The values run in stage order, loading then expanding then saving, each followed by its
 * outcomes; UNKNOWN stands apart.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * The playlist manager's last status, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
