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
 * IntentService that loads, expands and saves the playlist on one worker thread, handling queued
 * intents one at a time. Progress is kept in the status field and in SharedPreferences, and
 * results are sent as in-process LocalBroadcastManager broadcasts.
 */
public class Radio252838_PlaylistManager extends IntentService {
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
     * Static, so it outlives a single service run and is shared with callers in the same process.
     * Broadcasts carry only the playlist id, and receivers read the playlist itself through
     * getLoadedPlaylist().
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio252838_PlaylistManager() {
        super("Radio252838_PlaylistManager");
    }

    /**
     * Max age 0 means no age limit: loadPlaylist accepts the file however old it is. Without this
     * extra, onHandleIntent would use 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported in error. If
     * the loader cancels or reports an error without throwing, the status set beforehand (LOADING)
     * is left in place.
     */
    private Playlist loadPlaylist(String str, long j) {
        PlaylistStatus playlistStatus;
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, str);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Age of the stored playlist. Example: read at 1,000,000 with a timestamp
                        // of 400,000 gives 600,000 ms. That is accepted when j is 0 or at least
                        // 600,000.
                        long j2 = currentTimeMillis - this.loader.timestamp;
                        // A negative age (timestamp after now) counts as stale unless j <= 0 turns
                        // the limit off.
                        if (j <= 0 || (j2 >= 0 && j2 <= j)) {
                            playlist = this.loader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
                setStatus(playlistStatus);
            } catch (IOException e2) {
                e2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Static so activities can read progress without binding to the service. A missing key gives
     * UNKNOWN. A stored string must be a PlaylistStatus name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(SP_KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.";
    }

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
     * A null or empty filename, or no playlist, reports ERROR_SAVING without writing. The playlist
     * is wrapped in a PlaylistLoader only to write it out.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        // SAVING must be set before the write starts, because onDestroy skips cancelling the
        // loader in that state.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(str);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so getStatus() and EXTRA_STATUS
     * agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(SP_KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS holds the status at the moment of sending. Filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is reading or writing, and never during
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isReading() && !this.loader.isWriting()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent intent2;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller sends no max age, 86,400,000 ms (24 hours) is used.
                // createLoadIntent always sends 0.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation takes priority over the load result. A playlist already read is
                // then discarded and CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist()
                        // see the new playlist.
                        loadedPlaylist = loadPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                    return;
                } else {
                    intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_STATUS, this.status.name());
                    intent.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean z;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is currently loaded. With none loaded, the
                // code below reports ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String str = playlist.id;
                    // All four resource ids must name string arrays. An absent extra gives 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra4 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    z = !"".equals(stringExtra) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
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
                                    String[] stringArray = resources.getStringArray(intExtra);
                                    String[] stringArray2 = resources.getStringArray(intExtra2);
                                    String[] stringArray3 = resources.getStringArray(intExtra4);
                                    String[] stringArray4 = resources.getStringArray(intExtra3);
                                    this.expander.description = playlist.description;
                                    this.expander.coverArt = playlist.coverArt;
                                    this.expander.author = playlist.author;
                                    this.expander.copyright = playlist.copyright;
                                    expandedPlaylist = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins even if build() returned a playlist: the result is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                intent = new Intent();
                                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                                intent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the loaded one before receivers
                                // are told, and before any save.
                                loadedPlaylist = expandedPlaylist;
                                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(intent);
                            }
                            if (z) {
                                savePlaylist(expandedPlaylist, stringExtra);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current loadedPlaylist. If it is null, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent runs queued intents in
     * order. A CANCEL intent would otherwise wait until the running load or expansion finished.
     * The flag stays set for later intents handled by this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
