/*
 * Runs playlist work on an IntentService worker thread: it loads a stored playlist, expands the
 * loaded one with tracks from string-array resources, and saves it, reporting each outcome by
 * local broadcast. Each state change goes through setStatus, which keeps it in a volatile field
 * and also commits it to private SharedPreferences, so the static queries such as getStatus and
 * isLoadingOrExpanding can read it from any context. A loaded or expanded playlist is kept in the
 * static loadedPlaylist, which EXPAND and SAVE then work on, so a LOAD or a setLoadedPlaylist call
 * must come first. CANCEL is acted on in onStartCommand on the calling thread, so it can reach a
 * loader or expander that is busy in onHandleIntent.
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

public class Radio252838_PlaylistManager extends IntentService {
    /**
     * The first four constants are request actions read by onHandleIntent and onStartCommand; the
     * ACTION_PLAYLIST_* constants and ACTION_ERROR are the actions of the replies sent through
     * LocalBroadcastManager.
     */
    public static final String ACTION_LOAD = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFS_NAME = "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives this service instance and lets later EXPAND or SAVE requests, and
     * getLoadedPlaylist callers, see the last playlist that was loaded or expanded.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and expander are kept in fields so onStartCommand and onDestroy can
     * cancel whatever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio252838_PlaylistManager() {
        super("Radio252838_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist; an intent without this extra
     * would fall back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load ends FRESH; otherwise it returns null with status
     * NOT_FOUND, ERROR_LOADING or STALE, or with status still LOADING when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load sets no status here; onHandleIntent turns it into
                // CANCELLED_LOADING.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Age of the stored playlist. Example: read at 1,000,000 with a timestamp
                        // of 400,000 gives 600,000 ms. That is accepted when maxAgeMillis is 0 or
                        // at least 600,000.
                        long age = currentTimeMillis - this.loader.timestamp;
                        // A negative age (timestamp after now) counts as stale unless
                        // maxAgeMillis <= 0 turns the limit off.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = this.loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist before onHandleIntent stores it in
                            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running, and may report what an earlier run left behind; valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(SP_KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of every ACTION_ constant, but not of the EXTRA_ constants, which leave
     * out the Radio252838 segment.
     */
    public static String getActionPrefix() {
        return "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without going through
     * ACTION_LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or a null or empty filename, ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a loader used only for writing, and SAVED or
     * ERROR_SAVING follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both copies are updated together: the field for this instance's broadcasts, the preferences
     * for the static queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(SP_KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, a getStatus call from another
     * component sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so callers set the failure status first; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; onCreate runs before any onHandleIntent call,
        // so it is set in time.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and the loader is
        // still reading or writing, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isReading() && !this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Only an expander that is pending or running is cancelled.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so a missing filename still moves
                // the status on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, one day: a playlist stored 25
                // hours earlier is STALE and ends in PLAYLIST_NOT_LOADED carrying status STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel seen by this instance, whether the flag, the loader state or an
                // expander kept from an earlier EXPAND, makes the result CANCELLED_LOADING even if
                // a playlist was read.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // loadedPlaylist is set before the broadcast goes out, so receivers can
                        // call getLoadedPlaylist right away.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no loaded playlist, expansion ends with ERROR_EXPANDING and an error
                // broadcast that carries neither filename nor playlist id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra leaves 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving after expansion; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion started is reported at once, naming
                    // the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The playlist's metadata is copied to the expander so the
                                    // built playlist keeps it; the tracks come from the four
                                    // string arrays.
                                    this.expander.description = playlist.description;
                                    this.expander.coverArt = playlist.coverArt;
                                    this.expander.author = playlist.author;
                                    this.expander.copyright = playlist.copyright;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // expander stays null only when getResources returned null; expandedPlaylist
                    // is then null too, so that case ends in ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it replaces
                            // loadedPlaylist and before the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // Saving starts after the EXPANDED broadcast, so the status then
                                // goes on from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static loadedPlaylist; if nothing was loaded, savePlaylist ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the flag, loader
        // and expander are cancelled at once while onHandleIntent may still be busy; the CANCEL
        // intent is still passed to super, and onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks for the service to stop, and onDestroy then cancels any loader or
            // expander still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
