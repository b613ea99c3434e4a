/*
 * Lists the states of loading, expanding and saving a playlist, with their error and cancelled
 * outcomes, plus freshness and a not-found state.
 */
package com.mivevo.lagubataknabasatriooffline;

/** Status of the playlist managers' work, kept in their preferences and sent in their broadcasts. */
public enum PlaylistResult {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
