/*
 * Runs as an IntentService, so download requests are handled one at a time on a worker thread.
 * CANCEL requests are also recorded at once on the main thread in onStartCommand. onHandleIntent
 * checks the cancelled set, connects, checks the status and content type, and streams into a temp
 * file with throttled progress broadcasts. It then renames the temp file into place. Each request
 * ends in one of DOWNLOADED, CANCELLED or ERROR, all built by broadcast(), so receivers can match
 * them to the request.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, for AudioCacheService.
 * The file is written to TO_PATH plus AudioCacheMap.TEMP_EXTENSION and renamed when complete.
 * An answer whose content type is in UNACCEPTABLE_MIME_TYPES is refused.
 *
 * Broadcasts (local, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME):
 *  FileDownloader.broadcast.DOWNLOADING
 *  FileDownloader.broadcast.PROGRESS (PROGRESS_BYTES, TOTAL_BYTES)
 *  FileDownloader.broadcast.DOWNLOADED (AUTOPLAY, AUTOPLAY_INTENT)
 *  FileDownloader.broadcast.CANCELLED
 *  FileDownloader.broadcast.ERROR (ERROR_MESSAGE)
 *
 * FileDownloader.action.CANCEL with FROM_URI stops the running or queued download of that uri.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "id.pritafen.lagubetawioffline.FileDownloader.action.CANCEL";

    /**
     * Minimum gap between PROGRESS broadcasts, in ms, so a fast download sends about two per
     * second instead of one per 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Uris whose downloads were cancelled. A CANCEL request is put here as soon as it arrives, and
     * taken off when its turn in the queue comes, after every download requested before it.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the request arrives, ahead of the queued intents. A
        // download already in its read loop therefore sees the uri after its next buffer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI");
        // The CANCEL intent is handled only after every request queued before it. Removing the uri
        // now lets later requests for the same uri download normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(key);
            return;
        }
        // A request for this uri, queued before the cancel but reached after it was recorded, is
        // answered CANCELLED without opening a connection.
        if (cancelled.contains(key)) {
            send("id.pritafen.lagubetawioffline.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        File outFile = new File(intent.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH"));
        // Bytes go to a separate temp path, so a failed or cancelled download never leaves a
        // partial file at TO_PATH.
        File tempFile = new File(outFile.getPath() + AudioCacheMap.TEMP_EXTENSION);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "id.pritafen.lagubetawioffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so DOWNLOADING always comes before any ERROR or CANCELLED for
        // the connection.
        send("id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status other than 200 is reported as code and message, for example "404 Not
            // Found". This includes a redirect the connection did not follow.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Drops parameters and normalizes case. For example, "Audio/MPEG; charset=x"
                // becomes "audio/mpeg", so the list entries must be lowercase to match. Locale.US
                // keeps the lowercasing independent of the device language.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    sendError(intent, mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = System.currentTimeMillis();
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so at most one buffer is read
                    // after a cancel is recorded.
                    if (cancelled.contains(key)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // For example, with reads finishing at 200, 400 and 600 ms, only the 600 ms
                    // read passes the 500 ms gap. The next broadcast then waits until at least
                    // 1100 ms.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                broadcast("id.pritafen.lagubetawioffline.FileDownloader.broadcast.PROGRESS", intent)
                                        .putExtra("id.pritafen.lagubetawioffline.extra.PROGRESS_BYTES", progress)
                                        .putExtra("id.pritafen.lagubetawioffline.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams are closed whether the loop ends normally, by cancel or by an
                // IOException. The output is closed first, so the temp file is complete before it
                // is renamed or deleted.
                out.close();
                in.close();
            }
            if (wasCancelled) {
                // Only the partial temp file is removed; TO_PATH keeps whatever it held before.
                tempFile.delete();
                send("id.pritafen.lagubetawioffline.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // The old file is removed first so the rename does not meet an existing target. If the
            // rename still fails, the temp file is deleted and the error names TO_PATH.
            outFile.delete();
            if (!tempFile.renameTo(outFile)) {
                tempFile.delete();
                sendError(intent, outFile.getPath());
                return;
            }
        } catch (IOException e) {
            // Covers failures while connecting, reading or writing. The temp file is deleted
            // whether or not it was created.
            tempFile.delete();
            sendError(intent, e.toString());
            return;
        } finally {
            // Runs on every path, including the early returns for status, content type, cancel and
            // rename.
            if (connection != null)
                connection.disconnect();
        }
        // Reached only after a successful rename. AUTOPLAY is echoed as false when the request had
        // none.
        Intent downloaded = broadcast("id.pritafen.lagubetawioffline.FileDownloader.broadcast.DOWNLOADED", intent)
                .putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY",
                        intent.getBooleanExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent =
                intent.getParcelableExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT");
        // Added only when the request carried one, so a receiver can test for its presence.
        if (autoplayIntent != null)
            downloaded.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    /**
     * A broadcast with the uri, path and cache filename of the request.
     */
    private Intent broadcast(String action, Intent request)
    {
        // CATEGORY_DEFAULT is added to every broadcast; extras missing from the request are put as
        // null.
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI",
                        request.getStringExtra("id.pritafen.lagubetawioffline.extra.FROM_URI"))
                .putExtra("id.pritafen.lagubetawioffline.extra.TO_PATH",
                        request.getStringExtra("id.pritafen.lagubetawioffline.extra.TO_PATH"))
                .putExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME",
                        request.getStringExtra("id.pritafen.lagubetawioffline.extra.AUDIO_CACHE_FILENAME"));
    }

    private void send(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(action, request));
    }

    private void sendError(Intent request, String reason)
    {
        // The reason is formatted into the unable_to_download string, so ERROR_MESSAGE is ready to
        // show.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                broadcast("id.pritafen.lagubetawioffline.FileDownloader.broadcast.ERROR", request)
                        .putExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE",
                                getString(R.string.unable_to_download, reason)));
    }
}
