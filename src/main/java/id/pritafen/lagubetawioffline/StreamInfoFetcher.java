/*
 * Builds the status page URL from the stream URL, fetches its first line and parses it into a
 * StreamInfo, then tells the listener. The fields url, info and errorCode are set in
 * doInBackground and read in onPostExecute, so each fetcher carries the state of a single fetch.
 */
package id.pritafen.lagubetawioffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live SHOUTcast station from the one-line page /7.html on the host and port
 * of its stream URL.
 */
public class StreamInfoFetcher extends TrackInfoLoader<String> {

    /**
     * Hears back once, on the UI thread: onStreamInfo with the status, or onError with the stream URL
     * and -1 (the host gave no status line) or -3 (the host could not be reached). By default an error
     * goes on to onTrackInfoNotSupported or onTrackInfoUnreachable, and those to onStreamInfo(null).
     */
    public interface TrackListener {

        void onStreamInfo(StreamInfo info);

        /**
         * Every code other than -1, including -3, is treated as unreachable.
         */
        default void onError(String url, int code) {
            if (code == -1) {
                onTrackInfoNotSupported();
            } else {
                onTrackInfoUnreachable();
            }
        }

        default void onTrackInfoNotSupported() {
            onStreamInfo(null);
        }

        default void onTrackInfoUnreachable() {
            onStreamInfo(null);
        }
    }

    /**
     * The connect and each read can each wait up to ten seconds before an IOException ends the
     * fetch.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    private static final Pattern STATUS_LINE = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>",
            Pattern.CASE_INSENSITIVE);

    private final TrackListener listener;
    private String url;
    private StreamInfo info;
    /**
     * Stays 0 when parsing succeeds, because it is read only when info is null.
     */
    private int errorCode;

    public StreamInfoFetcher(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        url = urls[0];
        String line = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // A reply other than 200 leaves line null, which leads to -1 (no status), not -3.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    line = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -3;
            return null;
        }
        // A null line is matched as an empty string, fails to match and sets -1.
        Matcher status = STATUS_LINE.matcher(line != null ? line : "");
        if (status.find()) {
            info = new StreamInfo(Integer.parseInt(status.group(1)), Integer.parseInt(status.group(2)),
                    Integer.parseInt(status.group(3)), Integer.parseInt(status.group(4)),
                    Integer.parseInt(status.group(5)), Integer.parseInt(status.group(6)), status.group(7));
        } else {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // info is non-null only after the status line matched.
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onError(url, errorCode);
        }
    }
}
