/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist,
 * expanding the current playlist with tracks from resources, and saving it. Each job moves through
 * a PlaylistStatus kept in a field and in SharedPreferences, so other components can poll it
 * through the static readStatus and isBusy helpers without binding. Results go out as local
 * broadcasts and, for loads and expansions, through AudioService and the static currentPlaylist. A
 * cancel intent is caught in onStartCommand on the main thread; it sets flags on the running
 * loader or expander, which the worker checks after each step.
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

public class Radio252841_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and getActionPrefix exposes it to
     * other code.
     */
    private final static String ACTION_PREFIX =
            "id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.";

    /**
     * SharedPreferences file where setStatus stores the status under the key "STATUS", so the
     * static helpers can read it from any ContextWrapper.
     */
    private final static String STATUS_PREFERENCE_NAME =
            "id.pritafen.lagubetawioffline.Radio252841.PlaylistManager";

    private final static String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private final static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private final static String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private final static String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private final static String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private final static String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private final static String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private final static String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    private final static String EXTRA_PREFIX =
            "id.pritafen.lagubetawioffline.PlaylistManager.";

    private final static String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. Successful loads and expansions set it,
     * expansions and saves read it, and other code reaches it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel a running job.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Only a cancel intent sets this, and nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio252841_PlaylistManager() {
        super("Radio252841_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
     * onHandleIntent falls back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252841_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read and is fresh enough, with the status telling why. A
     * fresh playlist is handed to AudioService here, before onHandleIntent stores and broadcasts
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives
                    // an age above the limit, so the result is STALE and null. A timestamp in the
                    // future gives a negative age, which is also STALE unless maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L
                            && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for NOT_FOUND to be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not in PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.
                        getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING and leaves the loader
     * alone. Otherwise the playlist is wrapped in a new loader, which replaces the loader field so
     * that a cancel can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String tag, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus first. A null filename or
     * playlistId is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy both here and in isBusySaving, because an expansion can end with a
     * save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A reading or writing loader is cancelled unless the status is SAVING, so a save in progress
     * runs to the end. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one by one on its worker thread, so loads, expansions
     * and saves never overlap inside this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist came back.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction
                                        (BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory
                                        (Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction
                                    (BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING when the loader was cancelled.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so a later setCurrentPlaylist from another thread does not change the
                // playlist this expansion builds on.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true, since
                    // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING. An
                    // empty filename gives false, and nothing is saved.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra
                                            (EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the build returns here without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.
                                        getStringArray(filesResId);
                                String[] titles = resources.
                                        getStringArray(titlesResId);
                                String[] descriptions = resources.
                                        getStringArray(descriptionsResId);
                                String[] trackTypes = resources.
                                        getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.coverArt = oldPlaylist.coverArt;
                                expander.author = oldPlaylist.author;
                                expander.copyright = oldPlaylist.copyright;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A null expander means getResources returned null; the playlist is then null
                    // and the result is ERROR_EXPANDING.
                    if (expander == null ||
                            !expander.isCancelled()) {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again under its own rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
