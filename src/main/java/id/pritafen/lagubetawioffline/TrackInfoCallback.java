/*
 * Hands read tags to a caller on the UI thread through one method; both failure calls fall back to
 * onTrackInfo(null) unless an implementation overrides them.
 */
package id.pritafen.lagubetawioffline;

/**
 * Receives the tags read by AssetInfoLoader or MetadataFetcher, on the UI thread. A file that could
 * not be read, or that has none of the four tags, gives one of the two failure calls, which by
 * default pass null to onTrackInfo.
 */
public interface TrackInfoCallback {

    /**
     * info is null when a default failure call forwards here.
     */
    void onTrackInfo(TrackInfo info);

    /** An asset file that the retriever could not read or found untagged (AssetInfoLoader). */
    default void onTrackInfoNotSupported() {
        onTrackInfo(null);
    }

    /** A remote file that the retriever could not read or found untagged (MetadataFetcher). */
    default void onTrackInfoUnreachable() {
        onTrackInfo(null);
    }
}
