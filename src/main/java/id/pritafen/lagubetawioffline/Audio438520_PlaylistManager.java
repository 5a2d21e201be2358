/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on from onStartCommand on the main thread. Each operation moves
 * a PlaylistStatus from an in-progress value to a final one through setStatus. setStatus stores
 * the status in a field, which supplies the status extra of broadcasts, and in shared preferences,
 * which the static helpers query. The last loaded or expanded playlist is kept in a static field
 * that later expand and save requests read, and AudioService is told of it before the local
 * broadcast is sent. Cancelling sets a flag and marks the loader and expander cancelled, and
 * onHandleIntent checks these after a load and before and after an expansion.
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

/* Loads, expands and saves playlists on a worker thread and reports the
   results through local broadcasts. The last status is also kept in the
   shared preferences. */
public class Audio438520_PlaylistManager extends IntentService {

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side writes fields the other reads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send it
     * as their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static final String ACTIONS_PREFIX = "id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.";
    /**
     * The preferences file name is the action prefix without its trailing dot, so
     * "...Audio438520.PlaylistManager." becomes "...Audio438520.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFS = ACTIONS_PREFIX.substring(0,
            ACTIONS_PREFIX.length() - 1);
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
    static final String EXTRA_PARAM_PREFIX = "id.pritafen.lagubetawioffline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PARAM_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX+"SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX+"STATUS";

    static final String BROADCAST_PREFIX = ACTIONS_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; it applies only when a load intent has no
     * max-age extra, and createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

    public Audio438520_PlaylistManager() {
        super("Audio438520_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; onHandleIntent reads the filename back, and
     * a null or empty name ends in ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent svc = new Intent(ACTION_LOAD, null, context, Audio438520_PlaylistManager.class);
        svc.putExtra(EXTRA_FILENAME, filename);
        svc.putExtra(EXTRA_MAX_AGE_MS, 0L); // zero or negative value disables the max age check of the cached file
        return svc;
    }

    /**
     * Returns a playlist only when the file was read and is recent enough. Otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled, status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Kept in the field so a cancel request on the main thread can mark this loader cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (loader != null) {
            PlaylistStatus loadedStatus = null;
            try {
                // Taken before reading, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // The file is accepted when the check is off or its age lies in [0, maxAge];
                    // with maxAge 86,400,000, a timestamp 3,600,000 ms old gives FRESH, while one
                    // 90,000,000 ms old, or one later than now (negative diff), gives STALE.
                    if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
                        loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        loadedStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than a read error; this catch
                // must come before the IOException one because FileNotFoundException is a subclass
                // of it.
                loadedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                loadedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Statuses picked in the try or the catches are written once here; FRESH and the
            // hasFailed case are written inside the try.
            if (loadedStatus != null)
                setStatus(loadedStatus);
        }
        return loaded;
    }

    /* returns UNKNOWN when SharedPrefs is null or doesn't contain the key */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctxWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF_KEY)) {
            // The stored string must be a PlaylistStatus constant name, as writeStatusPref stores
            // it; valueOf throws IllegalArgumentException for any other name.
            status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the field and the persisted preference in step; callers set the status before calling
     * broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF_KEY, status);
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and never
     * reaches SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, and onDestroy does not mark the loader cancelled while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so the failure status has to be set first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they can answer from any ContextWrapper without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so broadcasts can only be sent after onCreate,
        // as they are from onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A running read or write is marked cancelled unless a save is in progress, so a save is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports the load while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                // load playlist from file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel seen after loading wins over the result: CANCELLED_LOADING replaces
                    // FRESH or a failure status, and neither the loaded nor the not-loaded
                    // broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new list.
                            currentPlaylist = loadedPlaylist;
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING if the loader was cancelled.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks read from
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist prevPlaylist = currentPlaylist;
                String prevPlaylistId = null;
                // With no current playlist there is nothing to expand, so the request fails with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                if (prevPlaylist != null)
                    prevPlaylistId = prevPlaylist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id defaults to 0, which names no resource, so all four must be supplied;
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says; a null filename
                // keeps the extra, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel that came before expansion stops here, before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylist.id);
                    return;
                } else if (prevPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Seeded with the previous playlist's id and name, and kept in the field
                        // so a cancel request can reach it.
                        expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carries the description, cover art, author and copyright over to the
                            // expanded list.
                            expander.description = prevPlaylist.description;
                            expander.coverArt = prevPlaylist.coverArt;
                            expander.author = prevPlaylist.author;
                            expander.copyright = prevPlaylist.copyright;
                            // The arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after build, so a cancel during expansion discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order is status EXPANDED, AudioService notified, current playlist
                    // replaced, then the broadcast, so receivers read the expanded list.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                    // Saving comes after the expanded broadcast and moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        // save playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or goes straight to ERROR_SAVING when
                // currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                // save current playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as the intent arrives, before it is queued, so a cancel reaches an
     * operation already running on the worker thread instead of waiting behind it.
     */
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
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent still goes to super and so reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
