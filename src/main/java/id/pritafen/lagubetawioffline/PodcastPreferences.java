/*
 * Reads the player's source mode from a private SharedPreferences file of its own, falling back to
 * STREAM.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "id.pritafen.lagubetawioffline.PodcastPreferences";
    private static final String KEY_SOURCE_MODE = "sourceMode";

    /**
     * The saved source mode, STREAM when none is saved.
     */
    public static PlayerSourceMode getSourceMode(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SOURCE_MODE, PlayerSourceMode.STREAM.name());
        // A saved name that matches no PlayerSourceMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerSourceMode.valueOf(name);
    }
}
