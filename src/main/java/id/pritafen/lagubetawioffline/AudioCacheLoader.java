/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named file, fills a
 * new map of the default capacity with no delete listener, and registers that map before it
 * broadcasts. The broadcast carries the filename back so receivers can tell which load finished,
 * and MERGE_AND_DELETE unchanged, so the receiver decides what to do with the loaded map.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache under the filename, and broadcasts (locally)
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * as they were requested.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FILENAME");
        String result;
        // AtomicFile.openRead falls back to the backup left by an interrupted write, so a
        // half-written file is not read.
        AtomicFile file = new AtomicFile(getFileStreamPath(filename));
        try {
            FileInputStream in = file.openRead();
            try {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.load(in);
                // The map is registered only after the whole file has been read without an I/O
                // error.
                AudioCacheService.registerCache(filename, cache);
                result = "id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so that a missing file gets
            // its own result.
            result = "id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "id.pritafen.lagubetawioffline.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("id.pritafen.lagubetawioffline.extra.FILENAME", filename)
                .putExtra("id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.MERGE_AND_DELETE", false)));
    }
}
