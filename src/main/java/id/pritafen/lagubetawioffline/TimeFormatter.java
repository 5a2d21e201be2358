/*
 * Turns milliseconds into whole minutes and zero-padded seconds, dropping the leftover
 * milliseconds; Locale.US keeps the digits the same on every device.
 */
package id.pritafen.lagubetawioffline;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", for example 75,300 ms gives "1:15".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
