/*
 * Reads the tags of a remote audio URL with MediaMetadataRetriever in doInBackground and keeps the
 * result in a field. onPostExecute then calls the callback on the main thread exactly once: with
 * the info, or as unreachable.
 */
package id.pritafen.lagubetawioffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class MetadataFetcher extends TrackInfoLoader<String> {
    private final TrackInfoCallback callback;
    private TrackInfo info;

    public MetadataFetcher(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the network-URL form of setDataSource. A bad or
            // unreachable URL throws a RuntimeException, which leaves info null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Releases the native retriever on every path; release is declared to throw
                // IOException, so it has its own catch.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A null result (fetch failed) and an empty one are both reported as unreachable.
        if (info != null && !info.isEmpty()) {
            callback.onTrackInfo(info);
        } else {
            callback.onTrackInfoUnreachable();
        }
    }
}
