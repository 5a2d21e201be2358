/*
 * Both calls take a track's key string: one asks whether the cache holds a record for it, the
 * other sets that record's downloaded flag.
 */
package id.pritafen.lagubetawioffline;

/**
 * The cache service as the screens see it: whether a track has a cache record, and marking a
 * track as downloaded or not.
 */
public interface AudioCacheControl
{
    boolean isItemPresent(String key);

    void setItemDownloaded(String key, boolean downloaded);
}
