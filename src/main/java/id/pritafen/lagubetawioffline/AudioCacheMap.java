/*
 * Built on an access-ordered LinkedHashMap whose removeEldestEntry hook enforces the capacity and
 * deletes the evicted track's file. Every setter goes through itemFor, so setting any field of an
 * unknown key creates its item and counts as an access. Map reads and writes hold the instance
 * monitor, while status listeners are called after it is released. The stored format is a count
 * followed by one fixed record per item, and load adds to the items already present.
 */
package id.pritafen.lagubetawioffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory index of the audio cache: one CacheItem per track, keyed by the track's uri. It
 * holds at most its capacity of items; past that the least recently used item is dropped and its
 * downloaded file deleted. The downloaded files live in one cache directory on the external
 * storage. The index is read from and written to the cache files ("audio_cache.dat", ...) by
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. All methods may be called from any
 * thread.
 */
public class AudioCacheMap
{
    /**
     * Told when the file of a dropped item was deleted, or could not be.
     */
    public interface DeleteListener
    {
        /**
         * deleted is false when File.delete did not remove the file, for example because it was
         * already gone.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * A cache that holds nothing, used as a marker.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A download is written to its cached file path plus this, and renamed when it is complete.
     */
    static final String TEMP_EXTENSION = ".part";

    /**
     * Set at construction and may be null. It is called during eviction, inside put, so the map's
     * monitor is held at that moment.
     */
    DeleteListener deleteListener;
    /**
     * Set by the owner; while it is null, state changes are not reported.
     */
    AudioCacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument, true, orders iteration from least to most recently accessed. get and
        // put both move an entry to the end, so the eldest entry is always the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after every insertion. With capacity 2, adding a third key makes the size 3
                // and evicts the eldest. With capacity 0, as in EMPTY, every inserted item is
                // removed at once.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only a downloaded item with a file name has a finished file to delete. Other
                // evicted items just lose their record.
                if (item.downloaded && item.fileName.length() > 0) {
                    String path = new File(getCacheDirectory(), item.fileName).getPath();
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * Looks a key up, creating its item if needed; callers hold the monitor. The put can evict
     * another item and delete that item's file.
     */
    private CacheItem itemFor(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called after the synchronized blocks, so the listener runs without this map's lock held.
     */
    private void statusChanged(String key, CacheItem.CacheState state)
    {
        if (statusListener != null)
            statusListener.onStatusChange(key, state);
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Returns the item for the key, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() and adds no entry to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    /**
     * Sets the state of the item for the key, creating the item if there is none.
     */
    public void setState(String key, CacheItem.CacheState state)
    {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // Reported after the lock is released, so a listener that calls back into this map cannot
        // hold it up.
        statusChanged(key, state);
    }

    public void setStateWithSize(String key, int itemSize, CacheItem.CacheState state)
    {
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.size = itemSize;
            item.state = state;
        }
        statusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    public synchronized void setFilename(String key, String filename)
    {
        itemFor(key).fileName = filename;
    }

    /**
     * True when the item for the key has a file name in the cache directory.
     */
    public synchronized boolean hasCachedFile(String key)
    {
        // A plain get, so checking a key also makes it the most recently used.
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    public String getCacheDirectory()
    {
        // Builds the path only; nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.pritafen.lagubetawioffline/cache/audio").getPath();
    }

    /**
     * Returns the full path of the cached file of the item for the key. A string that is not a key
     * is taken as a file name in the cache directory. Empty if there is no file name.
     */
    public synchronized String getCachedFilePath(String key)
    {
        CacheItem item = items.get(key);
        // A key that is not in the map is used as the file name itself. For example "song.mp3"
        // resolves to the cache directory plus "/song.mp3".
        String filename = item != null ? item.fileName : key;
        if (filename == null || filename.length() == 0)
            return "";
        return new File(getCacheDirectory(), filename).getPath();
    }

    public String getTempFilePath(String key)
    {
        String path = getCachedFilePath(key);
        // An empty path stays empty, so callers never receive a bare ".part".
        return path.length() > 0 ? path + TEMP_EXTENSION : "";
    }

    /**
     * Returns the file name the key is downloaded to: the item's own if it has one, otherwise the
     * last segment of the uri, numbered if another item already uses that name.
     */
    public synchronized String generateFilename(String key)
    {
        CacheItem item = items.get(key);
        if (item != null && item.fileName.length() > 0)
            return item.fileName;
        // Characters other than word characters, dots and dashes become underscores. For example,
        // a last segment of "My Song.mp3" becomes "My_Song.mp3", and a missing or empty segment
        // becomes "audio".
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
        if (name.length() == 0)
            name = "audio";
        // dot > 0 keeps a leading dot inside the base. For example ".mp3" has no extension, and
        // numbering it gives ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        ArrayList<String> used = new ArrayList<>();
        for (CacheItem other : items.values())
            used.add(other.fileName);
        String filename = name;
        // Tries -1, -2 and so on until a name is unused. For example, if "a.mp3" and "a-1.mp3" are
        // taken, the result is "a-2.mp3".
        for (int n = 1; used.contains(filename); n++)
            filename = base + "-" + n + extension;
        return filename;
    }

    /**
     * Copies the items of the other cache into this one, replacing items with the same key.
     */
    public void merge(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and this map is locked only
        // afterwards. The two locks are never held together, so merges in opposite directions
        // cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                // A new CacheItem is made for each entry, so the two maps never share item
                // objects.
                CacheItem item = new CacheItem();
                item.downloaded = from.downloaded;
                item.fileName = from.fileName;
                item.state = from.state;
                item.progress = from.progress;
                item.size = from.size;
                // The put refreshes recency and may evict, so this map's capacity applies to the
                // merged result.
                items.put(entry.getKey(), item);
            }
        }
    }

    /**
     * Adds the items written by save to this cache.
     */
    public synchronized void load(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        // A negative count reads no items. A state name that CacheState does not define makes
        // valueOf throw IllegalArgumentException.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            // itemFor overwrites any existing item with the same key. Because records are read
            // oldest first, the last record read ends up the most recently used.
            CacheItem item = itemFor(data.readUTF());
            item.fileName = data.readUTF();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
            item.size = data.readInt();
        }
    }

    /**
     * Writes all items, least recently used first.
     */
    public synchronized void save(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        // writeUTF accepts strings of at most 65535 encoded bytes and throws
        // UTFDataFormatException beyond that.
        data.writeInt(items.size());
        // Iterating does not count as an access, so saving leaves the order as it was, and loading
        // the output rebuilds the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
            data.writeInt(item.size);
        }
        // Only flushes; the caller owns the stream and closes or commits it.
        data.flush();
    }
}
