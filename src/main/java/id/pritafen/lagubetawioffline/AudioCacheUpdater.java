/*
 * Handles one action at a time on the IntentService worker thread while in the foreground. It
 * finds or reads the named cache, records the download against the key, writes the file and
 * broadcasts the outcome. Only the file's base name is stored, because AudioCacheMap resolves
 * names against its own cache directory. The autoplay extras travel with the SAVED broadcast, so
 * the receiver gets them only once the record is written.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * AudioCacheUpdater.action.SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one, and writes that file. The
 * registered cache of that name is used if there is one, else the file is read. Broadcasts
 * (locally) AudioCacheUpdater.broadcast.SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as they
 * were requested, or ERROR with KEY. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped with no broadcast at all.
        if (!"id.pritafen.lagubetawioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.KEY");
        String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.PATH");
        Intent result;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            // With no registered map, a new one of the default capacity and with no delete
            // listener is used. A missing file leaves it empty, so the record is written to a new
            // file.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    FileInputStream in = new AtomicFile(getFileStreamPath(filename)).openRead();
                    try {
                        cache.load(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                }
            }
            // getName keeps only the last path element. For example "/x/cache/audio/song.mp3" is
            // stored as "song.mp3", which getCachedFilePath later joins back onto the cache
            // directory.
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Any IOException from reading or writing ends in the ERROR broadcast.
            AudioCacheSaver.writeCache(this, filename, cache);
            result = new Intent("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra("id.pritafen.lagubetawioffline.extra.PATH", path);
            // The autoplay extras are copied only when AUTOPLAY is true; otherwise SAVED carries
            // just PATH and KEY.
            if (intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false)) {
                PendingIntent autoplayIntent =
                        intent.getParcelableExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT");
                result.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true)
                        .putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            result = new Intent("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.ERROR");
        }
        // Both outcomes carry KEY, so the receiver can tell which track the result is for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("id.pritafen.lagubetawioffline.extra.KEY", key));
    }
}
