/*
 * Saves run on the IntentService worker thread, in the foreground from onCreate until the queue is
 * empty. The map is looked up by filename in AudioCacheService's registry. A request for a name
 * with no registered map reports ERROR and leaves the file alone. writeCache and buildNotification
 * are shared with AudioCacheUpdater, so both services write the same way and show the same ongoing
 * notification.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.findCache) to that file in
 * the app's files, and broadcasts (locally) AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they run, on
     * AudioCacheService's channel.
     */
    static Notification buildNotification(Context context)
    {
        // On Android O and later the notification appears only if a channel with the id
        // "audio_cache" exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the cache to the file in the app's files; the old file is kept if writing fails.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException
    {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // startWrite moves the existing file to a backup first. finishWrite commits the new file,
        // and failWrite restores the backup.
        FileOutputStream out = file.startWrite();
        try {
            cache.save(out);
            file.finishWrite(out);
        } catch (IOException e) {
            // The partial output is discarded before the exception is rethrown to the caller.
            file.failWrite(out);
            throw e;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Entered before any intent is handled; a service started with startForegroundService must
        // call startForeground soon after it starts.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
        // ERROR is the default, covering both a missing registered map and a failed write.
        String result = "id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename));
    }
}
