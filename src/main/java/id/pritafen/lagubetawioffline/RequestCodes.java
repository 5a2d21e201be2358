/*
 * Hands out 1, 2, 3 and so on for the life of the process; synchronized so two threads never get
 * the same code.
 */
package id.pritafen.lagubetawioffline;

/**
 * Request codes for PendingIntents, each one used once, so intents that differ only in their
 * extras never share a PendingIntent.
 */
public class RequestCodes {
    private static int lastCode;

    public static synchronized int next() {
        return ++lastCode;
    }
}
