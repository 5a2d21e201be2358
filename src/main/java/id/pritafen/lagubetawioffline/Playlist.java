/*
 * Keeps an ordered track list with a current index and walks it with previous() and next(). The
 * walk follows list order, or a shuffle order that is rebuilt whenever its length stops matching
 * the list. PlaylistExpander builds a Playlist from resource arrays, fetching remote .pls or .m3u
 * entries over HTTP and inlining their streams, so it must run off the main thread. PlaylistLoader
 * saves a Playlist as JSON in the app's private files and reads it back. Both helpers can be
 * cancelled from another thread through volatile fields.
 */
package id.pritafen.lagubetawioffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a current index. In SHUFFLE mode previous() and next() walk a
 * shuffled order of the indexes; the list itself keeps its order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Owner activity class name. */
    public String id;
    /** List key, e.g. "Radio252839/radio_playlist_3"; also the asset folder. */
    public String name;
    /** Asset folder of the asset tracks. */
    public String folder;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String coverArt;
    public String author;
    public String copyright;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /**
     * Maps play position to list index; null until shuffle mode first needs it.
     */
    private int[] shuffleOrder;

    private Playlist() {
    }

    /** True when an entry of the arrays is a remote playlist that must be fetched first. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only the types are checked. types must be at least as long as files, since both are
        // indexed by the same i.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a batch of isSamePlaylist/isSameInstance tests; they need no preparation. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two lists with the same owner and key count as the same playlist even if their tracks
        // differ; two null ids or names also match.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameAs the given item wins; -1 when none matches.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match, so null finds a track whose uri is null; -1 when none matches.
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current track comes first in it. */
    public void shuffle() {
        int size = items.size();
        shuffleOrder = new int[size];
        for (int i = 0; i < size; i++) {
            shuffleOrder[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates shuffle: each index swaps with a random one at or below it, so every order
        // is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = swap;
        }
        // Moves the current track to the front by swapping. For example, with order [2,0,3,1] and
        // current track 3 at position 2, the result is [3,0,2,1]. With no current track,
        // positionOf gives -1 and nothing moves.
        int position = positionOf(currentIndex);
        if (position > 0) {
            shuffleOrder[position] = shuffleOrder[0];
            shuffleOrder[0] = currentIndex;
        }
    }

    /**
     * The track before the current one in play order. At the first track ALL_TRACKS wraps to the
     * last one; the other modes stay. With no current track the first one is taken.
     */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // With no current track, positionOf gives -1, so this is -2 and falls into the wrap case
        // below.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // The wrap applies only with ALL_TRACKS and a current track. For example, five tracks
            // at position 0 go to position 4, while OFF stays at 0. No current track selects
            // position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex >= 0 ? size - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * The track after the current one in play order (a manual step also leaves a repeated single
     * track). At the last track ALL_TRACKS wraps to the first one; the other modes stay.
     */
    public void next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        // With no current track, position becomes 0, so next() starts at the first track in play
        // order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            // For example, at position 4 of 5 tracks, ALL_TRACKS wraps to 0 while the other modes
            // stay at 4.
            position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : size - 1;
        }
        currentIndex = trackAt(position);
    }

    private int trackAt(int position) {
        // Turns a play position into a list index; in sequential mode the two are the same.
        return mode == PlaylistMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int positionOf(int index) {
        // Sequential positions equal list indexes, and -1 passes through unchanged in every mode.
        if (mode != PlaylistMode.SHUFFLE || index < 0) {
            return index;
        }
        int[] order = playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // -1 when the index is not in the shuffle order.
        return -1;
    }

    private int[] playOrder() {
        // Rebuilt on first use and whenever the list length changed since the last shuffle. A
        // rebuild also moves the current track to the front.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from the four parallel track arrays. Entries of type "playlist" are
     * fetched over HTTP and replaced by the streams they list.
     */
    public static class PlaylistExpander {
        /** List key; also the asset folder of the tracks. */
        public String name;
        /** Owner activity class name. */
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode mode;
        public RepeatMode repeatMode;
        public String description;
        public String coverArt;
        public String author;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * True only while addTracks is looping; it is cleared after the loop.
         */
        private volatile boolean running;
        /**
         * Set by build() even when it returns null, so isPending turns false.
         */
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set after the first failed remote fetch; it stops the loop and makes build() return
         * null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // The owner id is the context's class name, such as the calling activity's class.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTrackResources(Context context, int filesRes, int titlesRes,
                                                   int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are parallel: titles, descriptions and types must be at least as
            // long as files.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            running = true;
            // Stops before the next entry after a cancel or a failed fetch. Tracks added so far
            // stay in the list, but build() will return null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.of(types[i]));
                if (item.type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // The fetched streams replace the entry in place, so they keep its
                        // position among the other tracks.
                        items.addAll(fetchStreams(item));
                    } catch (IOException e) {
                        // A failed fetch does not escape addTracks; it is only recorded in failed.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(item);
                }
            }
            running = false;
            return this;
        }

        /** The streams of a remote .pls or .m3u playlist, titled as listed or as the entry. */
        private static List<AudioItem> fetchStreams(AudioItem entry) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            // 15 s connect and read timeouts make a dead server fail with an IOException instead
            // of blocking the expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Keyed by entry number, so File2 comes before File10 whatever the order in the file.
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // For example, "File3=x" stores x under 3; equals > 4 requires at least one
                    // character between "File" and "=".
                    if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
                        files.put(Integer.valueOf(line.substring(4, equals)), line.substring(equals + 1).trim());
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5) {
                        // For example, "Title3=Morning" names entry 3, whether it appears before
                        // or after the matching File line.
                        titles.put(Integer.valueOf(line.substring(5, equals)), line.substring(equals + 1).trim());
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        // For example, "#EXTINF:-1,Evening Show" keeps "Evening Show" for the next
                        // stream line.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && equals < 0) {
                        // an m3u line: the stream address, titled by the #EXTINF line before it
                        int number = files.size() + 1;
                        files.put(number, line);
                        if (title != null) {
                            titles.put(number, title);
                        }
                        // Cleared after every address, so an #EXTINF title names only the line
                        // right after it.
                        title = null;
                    }
                }
                reader.close();
            } finally {
                // Disconnects on success and on a failed read alike.
                connection.disconnect();
            }
            List<AudioItem> streams = new ArrayList<AudioItem>();
            for (Integer number : files.keySet()) {
                String title = titles.get(number);
                // Every stream becomes a STREAM track with the entry's description. A missing or
                // empty title falls back to the entry's own title.
                streams.add(new AudioItem(files.get(number),
                        title == null || title.length() == 0 ? entry.title : title,
                        entry.description, AudioItem.TrackType.STREAM));
            }
            return streams;
        }

        /** The playlist, or null when the expansion was cancelled or a remote playlist failed. */
        public Playlist build() {
            // Marks the expander done before checking for cancel or failure.
            finished = true;
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The asset folder is the list key.
            playlist.folder = name;
            // A mode left unset keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (mode != null) {
                playlist.mode = mode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.description = description;
            playlist.coverArt = coverArt;
            playlist.author = author;
            playlist.copyright = copyright;
            // Tracks are copied, so later changes to the expander's list do not reach the
            // playlist.
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops the expansion before its next entry; may be called from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Created, not yet built nor cancelled. */
        public boolean isPending() {
            // False from the moment addTracks starts, after build() and after cancel().
            return !running && !finished && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. The file holds the
     * time it was saved, so a reader can tell its age.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED to stop a load or save in progress.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by a load that reaches READ; createPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one leaves FAILED. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.READING;
            // A missing file throws here, before any reading, and the state stays READING.
            FileInputStream input = context.openFileInput(fileName);
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(input, "UTF-8");
                char[] buffer = new char[4096];
                int count;
                // CANCELLED is checked after every 4096-character chunk; the loop also ends when
                // read returns -1 at end of input.
                while ((count = reader.read(buffer)) > 0 && state != LoadState.CANCELLED) {
                    text.append(buffer, 0, count);
                }
            } finally {
                input.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // The timestamp is required: a file without it throws JSONException and ends
                // FAILED.
                timestamp = json.getLong("timestamp");
                state = LoadState.READ;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            // Requires a load that reached READ. Absent fields come back as null, or as SEQUENTIAL
            // and OFF for the modes.
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            // A stored name that is not a constant of the enum makes valueOf throw
            // IllegalArgumentException.
            playlist.mode = PlaylistMode.valueOf(json.optString("mode", PlaylistMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.description = json.optString("description", null);
            playlist.coverArt = json.optString("coverArt", null);
            playlist.author = json.optString("author", null);
            playlist.copyright = json.optString("copyright", null);
            JSONArray tracks = json.optJSONArray("tracks");
            // A file without a tracks array gives an empty playlist.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONObject json = new JSONObject();
                // Saved as milliseconds since the epoch, so a reader can compare it with the
                // current time to judge the file's age.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("mode", playlist.mode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // JSONObject.put with a null value removes the key, so unset fields are left out
                // and read back as null.
                json.put("description", playlist.description);
                json.put("coverArt", playlist.coverArt);
                json.put("author", playlist.author);
                json.put("copyright", playlist.copyright);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Checked once, after the JSON is built and before the file is opened. A cancelled
                // save therefore leaves the existing file untouched, and the state stays
                // CANCELLED.
                if (state == LoadState.CANCELLED) {
                    throw new InterruptedIOException("saving " + fileName + " cancelled");
                }
                // MODE_PRIVATE replaces any existing file of that name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                state = LoadState.WRITTEN;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle one exception type;
                // the state stays WRITING.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }
}
