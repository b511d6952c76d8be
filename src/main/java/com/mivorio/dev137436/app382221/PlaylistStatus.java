package com.mivorio.dev137436.app382221;

/**
 * Status of the playlist manager's last job, kept in shared preferences by
 * Podcast8916_PlaylistManager.setStatus.
 */
public enum PlaylistStatus {
    /**
     * Sent as name() in the STATUS extra. Podcast8916 matches ERROR_LOADING by name, so renaming
     * constants breaks that match.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
