/*
 * Loading ends as FRESH, STALE or NOT_FOUND rather than one done value, and saving alone has no
 * cancelled state.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Status of the playlist being loaded, expanded or saved by a playlist service.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
