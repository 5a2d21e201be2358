/*
 * A plain mutable record with public fields and no logic: callers read and write the fields
 * directly, and empty() is the only factory.
 */
package id.pritafen.lagubetawioffline;

/**
 * The cache record of one track: its file name in the cache directory, whether the file is
 * downloaded, its download or playback state, its saved playback position and its size.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /**
     * Starts as an empty string rather than null, so a fresh record always has a usable name.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int size;

    /**
     * Returns a new record with no file and state NONE, for a track that has none.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
