package id.pritafen.lagubetawioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps audio files and metadata in cache, and downloads audio from
 * the Internet.
 * Client classes can communicate with the service by binding to it, or starting it
 * with context.startService().
 *
 * Started intent actions:
 *  AudioCache.action.START
 *  AudioCache.action.SAVE_CACHE
 *  AudioCache.action.LOAD_CACHE
 *  AudioCache.action.SET_ITEM
 *  AudioCache.action.DOWNLOAD
 *  AudioCache.action.DELETE
 *
 * Extras used with started intent actions:
 *  extra.FILENAME
 *  extra.ONLY_IF_CHANGED
 *  extra.FROM_URI
 *  extra.OVERWRITE
 *  extra.AUTOPLAY
 *  extra.AUTOPLAY_INTENT
 *
 * Broadcast actions sent by the service:
 *  AudioCache.broadcast.ALREADY_IN_CACHE
 *  AudioCache.broadcast.CANCELLED
 *  AudioCache.broadcast.DELETED
 *  AudioCache.broadcast.DOWNLOADED
 *  AudioCache.broadcast.DOWNLOADING
 *  AudioCache.broadcast.ERROR
 *  AudioCache.broadcast.LOADED
 *  AudioCache.broadcast.SAVED
 *  AudioCache.broadcast.STATUS_CHANGE
 *
 * Extras sent in broadcasts by the service:
 *  extra.FILENAME
 *  extra.FROM_URI
 *  extra.TO_PATH
 *  extra.STATUS
 *  extra.FILE
 *  extra.ERROR_MESSAGE
 */
public class AudioCacheService
        extends Service
        implements AudioCacheControl
{
    /**
     * This is a broadcast receiver that is used with FileDownloader.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = false;
            String cacheFilename =
                    intent.getStringExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME");
            // isCurrent means the download was started while the cache file named in the broadcast
            // was the current one. A null or different filename leaves it false.
            if (cacheFilename != null && cacheFilename.equals(currentFileName))
                isCurrent = true;
            if ("id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Events for downloads started under another cache file are still applied when
                    // the active cache has an item for the key.
                    if (isCurrent || activeCache.hasItem(key)) {
                        String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH");
                        activeCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }
            if ("id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || activeCache.hasItem(key)) {
                        String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH");
                        activeCache.setDownloaded(key, true);
                        activeCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // wasPending has to be worked out before the key is removed from
                        // pendingDownloads below. After the removal isPending(key) is false, so
                        // activeDownloads would never be decremented for this download.
                        boolean wasPending = false;
                        if (isCurrent || isPending(key)) {
                            wasPending = true;
                        }
                        // pendingDownloads is always either null or non-empty. isPending and
                        // addPendingDownload both treat null as an empty set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            --activeDownloads;
                            // Each pending download that ends (downloaded, cancelled or failed)
                            // takes one off activeDownloads. When the count reaches zero, the
                            // cache is saved if it changed and the foreground notification is
                            // removed. The clamp stops an extra end event, such as one matched
                            // only through isCurrent, from pushing the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file: have AudioCacheUpdater mark it as
                    // downloaded in that cache file.
                    if (!isCurrent) {
                        // Only a DOWNLOADED event for another cache file reaches here. It is
                        // handed to AudioCacheUpdater only when the filename, key and path are all
                        // non-empty; otherwise it is dropped.
                        String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH");
                        if (cacheFilename != null  && !cacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent cache = new Intent(
                                    "id.pritafen.lagubetawioffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                cache.putExtras(intent.getExtras());
                            // These extras are put after the original extras are copied, so they
                            // replace any extras of the same name.
                            cache.putExtra(
                                    "id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            cache.putExtra("id.pritafen.lagubetawioffline.extra.KEY", key);
                            cache.putExtra("id.pritafen.lagubetawioffline.extra.PATH", path);
                            // ContextCompat.startForegroundService falls back to startService on
                            // platforms older than API 26.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    cache);
                        }
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || activeCache.hasItem(key)) {
                        // Both counts default to 0 when the extra is missing. setProgress takes
                        // ints, so the long byte counts are narrowed with a plain cast.
                        long progress = intent.getLongExtra(
                                "id.pritafen.lagubetawioffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("id.pritafen.lagubetawioffline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Takes the last path segment, e.g. "/data/cache/song.mp3" gives
                            // "song.mp3". Backslashes are only tried when there is no forward
                            // slash. A path with no separator is used whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            filename = (slash >= 0 ? path.substring(slash + 1) : path);
                        }
                        // The builder is shared, so setting the content text here also changes
                        // what later builds from it show.
                        Notification notification = buildNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so progress updates replace
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || activeCache.hasItem(key)) {
                        activeCache.setState(key, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = false;
                        if (isCurrent || isPending(key))
                            wasPending = true;
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || activeCache.hasItem(key)) {
                        activeCache.setState(key, CacheItem.CacheState.ERROR);
                        String errorString = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
                        if (errorString != null && errorString.length() > 0)
                            localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE", errorString)
                                    .putExtra("id.pritafen.lagubetawioffline.extra.FILE", key));
                        else
                            broadcastError();
                        boolean wasPending = false;
                        if (isCurrent || isPending(key))
                            wasPending = true;
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a broadcast receiver that is used with AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded file is merged into the active cache.
                    // Without it, the result is only used if it is still the current file; a load
                    // for a file that has since been switched away from is ignored.
                    if (intent.getBooleanExtra(
                            "id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE",
                        false) == true) {
                        if (mergeAudioCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFileName)) {
                            // Passing true merges the items gathered in the placeholder cache
                            // while loading into the loaded cache.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                // Only the load in progress is cleared. Results from earlier or other loads leave
                // loadingFileName alone.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                if (intent.getBooleanExtra(
                        "id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE",
                        false) == true) {
                    // Marking the file as not found makes mergeCacheFile skip it from now on.
                    setNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                // Errors from merge loads are ignored. Only the load in progress is reported and
                // cleared.
                if (intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE", false) == false) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

        /**
         * Loads a cache file in place of the active cache, deletes the file, and marks it as not
         * found. The current file is refused because merging it would delete the live cache file.
         * Returns false when no cache is registered under the filename.
         */
        private boolean mergeAudioCacheFile(String filename)
        {
            boolean modified = false;
            if (filename != null && filename.length() > 0 &&
                    !filename.equals(currentFileName)) {
                AudioCacheMap cache = findCache(filename);
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    // The active cache's items are merged into the loaded cache, and the loaded
                    // cache then becomes the active one.
                    if (cache != activeCache) {
                        if (activeCache != null)
                            cache.merge(activeCache);
                    }
                    activeCache = cache;
                    // The merged cache is registered under the current filename, not the merged
                    // filename, so later saves of the current file include the merged items.
                    registerCache(currentFileName, activeCache);
                    // Delete the file after merging.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The callback does nothing, so a failed delete is not reported.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void fileDelete(boolean deleted) {}
                                }
                        );
                        task.execute(path);
                    }
                    // The not-found mark is set whether or not the delete succeeds, so
                    // mergeCacheFile will not try this filename again, even after a restart.
                    setNotFound(AudioCacheService.this, filename);
                    // Remove the merged cache from the registry.
                    if (filename != null && filename.length() > 0 && cacheRegistry != null)
                        cacheRegistry.remove(filename);
                    modified = true;
                }
            }
            return modified;
        }
    }

    /**
     * This is a broadcast receiver that is used with AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is only updated on success, so after a cancel or error
                    // isModified stays true and a later saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename));
                    savingFileName = "";
                    // A load requested while a save was running waits until the save finishes,
                    // whether it succeeded, was cancelled or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This is a broadcast receiver that is used with AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.PATH");
                    // Autoplay is triggered here for downloads handed over to AudioCacheUpdater,
                    // because the downloader receiver does not send it for other cache files.
                    if (intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The DOWNLOADED notice is sent either way. Only a pending key affects the
                    // activeDownloads count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    LocalBroadcastManager localBroadcastManager;
    private AudioCacheMap activeCache;
    /**
     * An empty string means no cache file has been chosen yet. switchCacheFile then adopts the
     * first file it is given and merges into it.
     */
    private String currentFileName = "";
    // This is the filename for the save operation that is currently in progress
    private String savingFileName;
    // This is the filename to load once the current save operation is complete
    private String queuedFileName = "";
    // This is the filename for the load operation that is currently in progress
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This counts showForegroundNotification calls minus pending downloads that have ended. The
     * foreground notification stays up while it is above zero.
     */
    private int activeDownloads;

    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both times are in milliseconds and start at 0, so a new service counts as unmodified until a
     * status change or a load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * This registry is static, so it is shared by every service instance in the process and
     * outlives onDestroy. It is created on first use as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * On a failed delete, the key goes in the filename slot together with a formatted message that
     * includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean deleted)
            {
                if (deleted)
                    broadcastDeleted(key, path);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };

    private AudioCacheStatusListener statusListener =
            new AudioCacheStatusListener() {
                @Override
                public void onStatusChange(String key, CacheItem.CacheState status) {
                    // Any status change marks the cache as modified, because isModified compares
                    // this time against lastSaveTime.
                    lastChangeTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.STATUS_CHANGE")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("id.pritafen.lagubetawioffline.extra.STATUS", status.name())
                                    .putExtra("id.pritafen.lagubetawioffline.extra.FILE", key));
                    if (listener != null)
                        listener.onStatusChange(key, status);
                }
            };

    private AudioCacheStatusListener listener;

    /**
     * Constructor
     */
    public AudioCacheService()
    {
        // Field initializers run before the constructor body, so deleteListener is already set
        // here. statusListener is attached later, in onCreate.
        activeCache = new AudioCacheMap(
                DEFAULT_CACHE_SIZE,
                deleteListener
        );
    }

    /**
     * Add the key to the list of keys whose download is in progress.
     * @param key The key to add
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Broadcast an intent telling that the file is already in the cache.
     * @param key The key of the file
     * @param path The path to the cached file
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key)
                        .putExtra("id.pritafen.lagubetawioffline.extra.TO_PATH", path));
    }

    /**
     * Broadcast an intent that contains the service status.
     * @param filename The filename related to the status
     */
    void broadcastCancelled(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename));
    }

    /**
     * Broadcast an intent that contains the service status.
     * @param key The key that was deleted
     * @param path The filename related to the status
     */
    void broadcastDeleted(String key, String path)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key)
                        .putExtra("id.pritafen.lagubetawioffline.extra.TO_PATH", path));
    }

    /**
     * Broadcast an intent that contains the service status.
     * @param key The key that is downloaded
     * @param path The path to the file that was downloaded
     */
    void broadcastDownloaded(String key, String path)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key)
                        .putExtra("id.pritafen.lagubetawioffline.extra.TO_PATH", path));
    }

    /**
     * Broadcast an intent that contains the service status.
     * @param key The key that is downloading
     * @param path The path to the file
     */
    private void broadcastDownloading(String key, String path)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key)
                        .putExtra("id.pritafen.lagubetawioffline.extra.TO_PATH", path));
    }

    /**
     * Broadcast an intent that contains a generic error status.
     */
    void broadcastError()
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FILE", ""));
    }

    /**
     * Broadcast an intent that contains the service error status.
     * @param filename The filename related to the error
     * @param errorMessage Detailed error message
     */
    void broadcastErrorMessage(String filename, String errorMessage)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE", errorMessage)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FILE", filename));
    }

    /**
     * Broadcast an intent that contains the service status.
     * @param filename The filename related to the status
     */
    void broadcastLoaded(String filename)
    {
        localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("id.pritafen.lagubetawioffline.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename));
    }

    /**
     * Register the current cache and save it.
     */
    private void commitCurrentCache()
    {
        registerCache(currentFileName, activeCache);
        saveCache(currentFileName);
    }

    /**
     * Remove a downloaded file from the cache.
     * @param key The key whose cache file is to be deleted
     * @return true if the item was present, false otherwise
     */
    public boolean deleteCachedFile(String key)
    {
        // Returns true whenever the cache has a file entry for the key, even if the path is empty
        // or the delete, which runs asynchronously, later fails. Failure is reported only through
        // the delete callback.
        boolean deleted = false;
        if (activeCache != null && key != null && key.length() > 0 &&
                CachePrefs.isCacheEnabled() &&
                activeCache.hasCachedFile(key)) {
            final String path = activeCache.getCachedFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback(){
                            @Override
                            public void fileDelete(boolean deleted)
                            {
                                if (deleted) {
                                    activeCache.setDownloaded(key, false);
                                    activeCache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(
                                            key,
                                            getString(R.string.unable_to_delete_file,
                                                path));
                            }
                        }
                    );
                    task.execute(path);
                }
                else {
                    // The file is already gone, so the item is reset at once without starting a
                    // delete task.
                    activeCache.setDownloaded(key, false);
                    activeCache.setState(key, CacheItem.CacheState.READY);
                }
            }
            deleted = true;
        }
        return deleted;
    }

    /**
     * Returns the path to the file that will be the destination of the downloaded
     * from the key.
     * @param key The key to use when looking up the destination file path
     * to the file that is saved from the key.
     */
    public String getCachedFilePath(String key)
    {
        String path = "";
        if (activeCache != null)
            path = activeCache.getCachedFilePath(key);
        return path;
    }

    /**
     * Return the absolute path for the cache directory.
     * @return The absolute path for the cache directory; an empty string if
     * there is no cache.
     */
    public String getCacheDirectory()
    {
        String directory = "";
        if (activeCache != null)
            directory = activeCache.getCacheDirectory();
        return directory;
    }

    /**
     * Return a CacheItem for the specified key.
     * @param key The key for which the CacheItem is requested
     * @return A CacheItem for the specified key; an empty CacheItem if there
     * is no cache.
     */
    public CacheItem getCacheItem(String key)
    {
        CacheItem item;
        if (activeCache != null)
            item = activeCache.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * Returns the path to the temporary file that will be the destination of the partial
     * file downloaded from the key.
     * @param key The key to use when looking up the temporary file destination file path
     * to the file that is partially saved from the key.
     */
    public String getTempFilePath(String key)
    {
        String path = "";
        if (activeCache != null)
            path = activeCache.getTempFilePath(key);
        return path;
    }

    /**
     * Checks whether the cache has a file for the item key.
     * @param key The key to look for
     * @return true if the file is present, false otherwise
     */
    public boolean hasCachedFile(String key)
    {
        boolean present = false;
        if (activeCache != null)
            present = activeCache.hasCachedFile(key);
        return present;
    }

    /**
     * Returns true if there is a CacheItem present for the key, false if not.
     * @param key The key for which the presence is to be determined
     * @return true if the item is present, false otherwise
     */
    @Override
    public boolean isItemPresent(String key)
    {
        boolean present = false;
        if (activeCache != null)
            present = activeCache.hasItem(key);
        return present;
    }

    /**
     * Return true if the key is pending, false if not. Keys become pending when
     * their download is started.
     * @param key The key to check for pending status
     * @return true if the key is pending, false otherwise
     */
    boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null && pendingDownloads.contains(key));
    }

    /**
     * Load a cache file, unless it is already being loaded.
     * @param filename The cache filename to be loaded
     */
    void loadCache(String filename)
    {
        // A repeated request for a file that is already loading is dropped. loadingFileName is set
        // before the loader starts, so an immediate repeat is also caught.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
           Intent load = new Intent(this, AudioCacheLoader.class);
           load.putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename);
           loadingFileName = filename;
           startService(load);
           // A load started directly also satisfies a pending queued request for the same file.
           if (filename.equals(queuedFileName))
               queuedFileName = "";
        }
    }

    /**
     * Load a cache file and merge it into the current cache. After merging,
     * the file specified in the filename will be deleted.
     * @param filename The cache filename to be merged
     */
    public void mergeCacheFile(String filename)
    {
        // filename must not be null. Files marked not found and the current file are skipped; the
        // loaded file is deleted once it has been merged.
        if (filename.length() > 0) {
            if (!isNotFound(this, filename) && !filename.equals(currentFileName)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename);
                load.putExtra("id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * Kick off the operation to download and save the audio file.
     * @param key The key for the download
     * @param overwrite true to download again even if the file already exists,
     *                  false to keep an existing file.
     * @param autoplay true to send the autoplay intent when the download is done
     * @param autoplayIntent The intent to send when the download is done
     * @return true if the download was queued or the file is already cached, false otherwise
     */
    public boolean downloadAudio(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent)
    {
        // If it is already pending, don't start a new copy.
        if (isPending(key)) {
            return true;
        }
        if (activeCache != null && key != null && key.length() > 0) {
            // Unless overwrite is set, an existing file on disk short-circuits the download. An
            // entry whose file is missing is downloaded again.
            if (!overwrite && activeCache.hasCachedFile(key)) {
                String outFilename = activeCache.getCachedFilePath(key);
                File outFile = new File(outFilename);
                if (outFile.exists()) {
                    activeCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, outFilename);
                    return true;
                }
            }
            if (CachePrefs.isCacheEnabled()) {
                activeCache.setState(key, CacheItem.CacheState.QUEUED);
                File outFolder = new File(activeCache.getCacheDirectory());
                outFolder.mkdirs();
                // The generated filename has to be stored before getCachedFilePath is called
                // below, because TO_PATH is built from it.
                String filename = activeCache.generateFilename(key);
                activeCache.setFilename(key, filename);
                String acceptHeader = "audio/*";
                Intent downloader = new Intent(
                        AudioCacheService.this,
                        FileDownloader.class);
                downloader.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key);
                downloader.putExtra(
                        "id.pritafen.lagubetawioffline.extra.TO_PATH",
                        activeCache.getCachedFilePath(key));
                downloader.putExtra("id.pritafen.lagubetawioffline.extra.ACCEPT_HEADER", acceptHeader);
                downloader.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", autoplay);
                // The current cache filename goes with the request so that later downloader events
                // can be matched to the cache through isCurrent.
                downloader.putExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra(
                        "id.pritafen.lagubetawioffline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloader.putExtra(
                                "id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloader.putExtra("id.pritafen.lagubetawioffline.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is listed as an unacceptable response type for this download.
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra(
                        "id.pritafen.lagubetawioffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                showForegroundNotification(
                        buildNotificationBuilder().setContentText("").build());
                startService(downloader);
                // The key is marked pending right after the request is started. Adding it again
                // when the DOWNLOADING event arrives has no further effect.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Kick off the operation to cancel a queued or in-progress download.
     * @param key The key for the download that is to be cancelled
     */
    public void cancelDownload(String key)
    {
        if (activeCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = activeCache.getState(key);
            // Only queued or downloading items are cancelled; a request for any other state is
            // ignored.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("id.pritafen.lagubetawioffline.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancel.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", key);
                cancel.putExtra("id.pritafen.lagubetawioffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    /**
     * Kick off the operation to queue an audio download.
     * @param key The key for the download that is to be queued
     * @return true if the file download was queued, false if not
     */
    public boolean queueDownload(String key)
    {
        // Same as downloadAudio with no overwrite and no autoplay.
        return downloadAudio(key, false, false, null);
    }

    /**
     * Set the cache item download state associated with the key.
     * @param key The key for the item whose download state is to be set.
     * @param downloaded true if the item is downloaded, false if not.
     */
    @Override
    public void setItemDownloaded(String key, boolean downloaded)
    {
        if (activeCache != null)
            activeCache.setDownloaded(key, downloaded);
    }

    /**
     * Set the cache item status associated with the key.
     * @param key The key for the item
     * @param status The item status
     */
    public void setItemState(String key, CacheItem.CacheState status)
    {
        if (activeCache != null)
            activeCache.setState(key, status);
    }

    /**
     * Set the cache item progress associated with the key.
     * @param key The key for the item
     * @param progress The item progress
     */
    public void setItemProgress(String key, int progress)
    {
        if (activeCache != null)
            activeCache.setProgress(key, progress);
    }

    /**
     * Set the cache item size and status
     * @param key The key for the item
     * @param itemSize The item size
     * @param status The item status
     */
    public void setItemStateWithSize(String key, int itemSize, CacheItem.CacheState status)
    {
        if (activeCache != null)
            activeCache.setStateWithSize(key, itemSize, status);
    }

    /**
     * Bind to the service.
     * @return A new ServiceBinder that can be used to
     * communicate with the service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created for each bind, each holding this service.
        ServiceBinder<AudioCacheService> binder =
                new ServiceBinder<AudioCacheService>(this);
        return binder;
    }

    /**
     * This is called when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel only exists from API 26. The "audio_cache" id must match the id used
        // in buildNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lights, vibration, badge or lock-screen content, so the
            // ongoing download notification stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // If the cache from the constructor has been replaced by AudioCacheMap.EMPTY, a fresh map
        // is made so there is always a writable active cache.
        if (activeCache == null || activeCache == AudioCacheMap.EMPTY)
            activeCache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    deleteListener
            );
        activeCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter bfilter = new IntentFilter(
                    "id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADED");
            bfilter.addAction("id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADING");
            bfilter.addAction("id.pritafen.lagubetawioffline.FileDownloader.broadcast.PROGRESS");
            bfilter.addAction("id.pritafen.lagubetawioffline.FileDownloader.broadcast.CANCELLED");
            bfilter.addAction("id.pritafen.lagubetawioffline.FileDownloader.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, bfilter);
        }
        if (saverReceiver == null) {
            IntentFilter bfilter = new IntentFilter(
                    "id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.SAVED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.CANCELLED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheSaver.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, bfilter);
                // savingFileName and loadingFileName start as null. They become empty strings once
                // their receivers are registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter bfilter = new IntentFilter(
                    "id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.LOADED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.CANCELLED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, bfilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter bfilter = new IntentFilter(
                    "id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.SAVED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.CANCELLED");
            bfilter.addAction("id.pritafen.lagubetawioffline.AudioCacheUpdater.broadcast.ERROR");
            bfilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, bfilter);
        }
    }

    /**
     * Unregister the receivers and save the cache if it changed.
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so that no download, load or save result reaches the
        // service while it is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This has to run before activeCache is cleared, because the save reads the active cache.
        saveIfModified();
        if (activeCache != null) {
            // The map can live on in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            activeCache.statusListener = null;
            activeCache.deleteListener = null;
        }
        activeCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handle calls to startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String intentAction = intent.getAction();
        if (! intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.START")) {
            if (intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file. If that is also
                // empty, startSaver does nothing.
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                // With ONLY_IF_CHANGED the save is skipped unless the cache changed since the last
                // successful save.
                if (!intent.getBooleanExtra(
                        "id.pritafen.lagubetawioffline.extra.ONLY_IF_CHANGED",
                        false) || isModified())
                    saveCache(filename);
            }
            else if (intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                loadCache(filename);
            }
            else if (intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action.
            }
            else if (intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent =
                        intent.getParcelableExtra(
                                "id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT");
                downloadAudio(key, overwrite, autoplay, autoplayIntent);
            }
            else if (intentAction.equals("id.pritafen.lagubetawioffline.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
                deleteCachedFile(key);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Return true so that onRebind is called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true means onRebind is called when clients bind again.
        return true;
    }

    /**
     * Returns the maximum cache capacity, in number of cache entries, for the
     * media cache.
     */
    static int defaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Finds an AudioCacheMap that was previously registered against a key.
     * If there was no registered cache for the specified key, null is returned.
     * @param key The key to use to look up an AudioCacheMap instance.
     * @return The registered cache, or null
     */
    static public AudioCacheMap findCache(String key)
    {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null)
                cache = cacheRegistry.get(key);
        }
        return cache;
    }

    /**
     * Returns true if the cache file was marked as not found.
     * @param context Context used to read the preferences
     * @param key The cache filename to check
     */
    static private boolean isNotFound(Context context, String key)
    {
        boolean notFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                // The flag is stored under "notfound_" plus the cache filename in this service's
                // private preferences.
                notFound = preferences.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Registers an AudioCacheMap against a key, or removes the registration
     * if the map is null.
     *
     * @param key The key to use to register the AudioCacheMap cache against.
     * @param map The map instance to register against the key.
     */
    static public void registerCache(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (map != null)
                    cacheRegistry.put(key, map);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Marks a cache file as not found.
     *
     * @param context Context in which not found flag should be set
     * @param key The cache filename to mark.
     */
    static private void setNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    // apply() writes the change asynchronously, but later reads in the same
                    // process already see it.
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Show the download service in the foreground
     * @param notification The notification to show
     */
    private void showForegroundNotification(Notification notification)
    {
        // Every call adds one download, which is balanced by the decrements when downloads end.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Retrieve the notification builder for the service, or create the
     * instance if it doesn't already exist.
     * @return The notification builder for the caching service
     */
    private NotificationCompat.Builder buildNotificationBuilder()
    {
        // The builder is created once and reused. The channel id must match the one created in
        // onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Change the current cache. If no cache is registered for the filename, a new
     * cache is created and the file is loaded.
     * @param filename The filename for the new cache
     * @param mergeCurrent true to merge the previous cache into the registered cache
     */
    private void setCurrentFile(String filename, boolean mergeCurrent)
    {
        // If nothing is registered under the filename, a new empty cache is registered at once and
        // loaded. The LOADED handler then calls back with mergeCurrent true, so items added in the
        // meantime are merged into it.
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            activeCache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    deleteListener
            );
            activeCache.statusListener = statusListener;
            registerCache(filename, activeCache);
            loadCache(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging only happens when asked and the two maps differ, which avoids merging a map
            // into itself.
            if (mergeCurrent && activeCache != null) {
                if (cache != activeCache) {
                    cache.merge(activeCache);
                }
            }
            activeCache = cache;
        }
            // The current filename changes immediately, even while the new cache is still loading.
            currentFileName = filename;
    }

    /**
     * Switch to another cache file. The current cache is saved first, if there is one.
     * @param filename The filename of the cache to switch to
     */
    public void switchCacheFile(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            if (activeCache != null) {
                // If it is identical, we're done.
                if (filename.equals(currentFileName))
                    return;
                // When no file is current yet, the new file is adopted and the unsaved items are
                // merged into it instead of being saved under an empty name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // The outgoing cache is registered and saved before switching, so its contents can
                // be found again under the old filename.
                commitCurrentCache();
            }
            // The new file is switched to without merging, so items from the previous file do not
            // carry over.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Save the cache under the specified filename.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, activeCache);
    }

    /**
     * Save the current cache only if it was changed since the last save.
     */
    private void saveIfModified()
    {
        if (isModified()) {
            startSaver(currentFileName, activeCache);
        }
    }

    /**
     * Start the operation to save a cache with the specified filename.
     * @param filename The cache filename for the save operation
     * @param cache The cache object that needs to be saved
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Start the save unless the filename is empty or already being saved.
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFileName)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            // Registering first makes findCache(filename) return this map while the save runs.
            registerCache(filename, cache);
            save.putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename);
            // A request for a file that is already being saved is dropped, not queued.
            savingFileName = filename;
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * Return true if cache was modified since last save, false if not.
     * @return true if cache was modified since last save, false if not.
     */
    private boolean isModified()
    {
        // Both times are in milliseconds. Equal times count as unmodified.
        return lastChangeTime > lastSaveTime;
    }
}
