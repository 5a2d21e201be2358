/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and, through setStatus, in private SharedPreferences under "STATUS", so
 * other components can poll progress through readStatus, isLoading, isExpanding and isSaving. A
 * loaded or expanded playlist becomes the static lastPlaylist, which later expand and save intents
 * work from, so they need it set first by a successful load or expand or by setLastPlaylist.
 * Cancel intents are caught in onStartCommand on the main thread, where they flag the service and
 * cancel the current loader or expander while a job may still be running.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252840_PlaylistManager extends IntentService {
    /**
     * Ends with a dot; the preferences file name is this prefix with its last character cut off.
     */
    static final String BROADCAST_PREFIX = "id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.";
    static final String ACTION_LOAD = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "id.pritafen.lagubetawioffline.Radio252840." + "PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so the playlist outlives any one service instance and is shared by every instance in
     * the process.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and write state on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so a cancel or onDestroy always acts on the most recent
     * reader or writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent; once true, later load results in this instance become
     * CANCELLED_LOADING and expands stop early as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio252840_PlaylistManager() {
        super("Radio252840_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which disables the staleness check in loadPlaylist because it only
     * applies when maxAge > 0.
     */
    static Intent newLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio252840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled, leaving the reason in
     * status; only a fresh playlist is returned and passed to AudioService before the caller
     * broadcasts it.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so time spent loading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancellation no status is set here and status stays LOADING; onHandleIntent
                // then records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago,
                    // fileAge exceeds maxAge and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status the service last persisted, from any component; a stored value is always an
     * enum name written by saveStatus, which keeps valueOf from rejecting it.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return BROADCAST_PREFIX;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end by
     * saving.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first, then the preference; commit writes synchronously, so once this
     * returns, readStatus elsewhere sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; otherwise an active read or write is marked cancelled,
     * and a running or pending expander is cancelled, so work stops with the service.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            // Falls back to 24 hours (86,400,000 ms) only when the extra is absent; newLoadIntent
            // always supplies 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24);
            // A null or empty file name yields ERROR_LOADING and an error broadcast without a file
            // name extra.
            if (playlistFileName != null && !"".equals(playlistFileName)) {
                Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                // Any cancellation, whether the service flag, the loader, or an expander left from
                // an earlier expand, turns the outcome into CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFileName, playlist);
                    } else {
                        // The not-loaded broadcast carries the status, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell the reasons apart.
                        broadcastPlaylistNotLoaded(playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on lastPlaylist, so it needs a prior load, expand or
            // setLastPlaylist call.
            final Playlist currentPlaylist = getLastPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = currentPlaylist.id;
            Playlist expandedPlaylist = null;
            // All four array ids must be supplied, since each is passed straight to
            // getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFileName = intent
                    .getStringExtra(EXTRA_FILENAME);
            // The save flag is only honoured for a non-empty name; a null name still passes this
            // test and savePlaylist then reports ERROR_SAVING.
            final boolean saveExpandedPlaylist = !"".equals(playlistFileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A fresh expander keeps the current playlist's id and name, so the expanded
                    // playlist replaces it under the same id.
                    expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id,
                            currentPlaylist.name);
                    if (expander != null) {
                        String[] inputFiles = resources
                                .getStringArray(filesResId);
                        String[] inputTitles = resources
                                .getStringArray(titlesResId);
                        String[] inputDescriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] inputTrackTypes = resources
                                .getStringArray(trackTypesResId);
                        // The expander is seeded with the current playlist's description, cover art,
                        // author and copyright before addTracks receives the resource arrays.
                        expander.description = currentPlaylist.description;
                        expander.coverArt = currentPlaylist.coverArt;
                        expander.author = currentPlaylist.author;
                        expander.copyright = currentPlaylist.copyright;
                        expandedPlaylist = expander
                                .addTracks(inputFiles, inputTitles,
                                        inputDescriptions, inputTrackTypes)
                                .build();
                    }
                }
            }
            // Cancellation is checked after build, so a cancelled expander reports
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else {
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast; the broadcast also makes the
                    // expanded playlist the new lastPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving runs on this same worker thread right after the expand broadcast, so
                    // receivers see EXPANDED before SAVING.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever lastPlaylist holds at the time this intent is handled.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLastPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Any missing playlist or name fails at once with ERROR_SAVING; otherwise the playlist is
     * wrapped in a new loader that replaces the field, so cancel and onDestroy act on this writer.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFileName);
            // SAVED is set only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Records the playlist as lastPlaylist before sending, so a receiver that calls
     * getLastPlaylist gets this playlist.
     */
    private void broadcastPlaylistLoaded(String playlistFileName,
                                         Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLastPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries only the playlist id, which matches the id of the playlist it expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLastPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after a successful save; the file name lets receivers match it to their request.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status field at send time, which loadPlaylist has just set.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra holds the status just set by the caller; file name and playlist id are
     * added only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier job; stopSelf then asks the service to stop, and
     * onDestroy cancels remaining work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, reaching onHandleIntent, where it does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
