/*
 * Names a playlist manager's stages of loading, expanding and saving, with an error outcome for
 * each and cancelled outcomes for loading and expanding.
 */
package id.pritafen.lagubetawioffline;

/**
 * Progress of a playlist manager; its name() travels in the STATUS extra of the manager broadcasts
 * and in the manager's SharedPreferences.
 */
public enum PlaylistStatus {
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
