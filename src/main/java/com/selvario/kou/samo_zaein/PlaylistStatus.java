/*
 * Lists the states of a playlist manager's load, expand and save steps: each step's in-progress
 * state and its success and error outcomes, plus cancelled for loading and expanding.
 */
package com.selvario.kou.samo_zaein;

/**
 * Where a playlist manager stands with its last job: kept in its SharedPreferences under "STATUS"
 * and sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a file younger than the maximum age. */
    FRESH,
    /** The file is older than the maximum age (or dated in the future), so it was not used. */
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
