/*
 * Runs as a background task. doInBackground reads the tags of one asset descriptor into a
 * TrackInfo on a worker thread. onPostExecute then reports the result to the callback on the main
 * thread, or calls onTrackInfoNotSupported when reading failed or found no tags.
 */
package id.pritafen.lagubetawioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file of the app, opened by the screen with AssetManager.openFd, and
 * closes the descriptor when done.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
    private final TrackInfoCallback callback;
    /**
     * Written on the worker thread and read later in onPostExecute. It stays null if setDataSource
     * or the TrackInfo constructor threw.
     */
    private TrackInfo info;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure alike, releasing the retriever and closing the
                // caller's descriptor.
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (info != null && !info.isEmpty()) {
            callback.onTrackInfo(info);
        } else {
            callback.onTrackInfoNotSupported();
        }
    }
}
