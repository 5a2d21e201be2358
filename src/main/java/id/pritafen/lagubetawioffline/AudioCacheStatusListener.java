/*
 * Called with the key and the state just set, after the map has released its lock.
 */
package id.pritafen.lagubetawioffline;

/**
 * Told by an AudioCacheMap each time the state of one of its items is set.
 */
public interface AudioCacheStatusListener
{
    void onStatusChange(String key, CacheItem.CacheState status);
}
