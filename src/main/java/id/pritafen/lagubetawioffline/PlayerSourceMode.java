/*
 * Lists where the player takes audio from; streaming is the only source.
 */
package id.pritafen.lagubetawioffline;

/**
 * Where the player takes its audio from.
 */
public enum PlayerSourceMode {
    STREAM
}
