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
public class Audio438625_PlaylistManager extends IntentService {

    /** Action to `Load` a {@link Playlist} */
    public static final String ACTION_LOAD =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.LOAD";

    /** Action to `Expand` the current playlist */
    public static final String ACTION_EXPAND =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.EXPAND";

    /** Action to `Cancel` the loading or expanding task */
    public static final String ACTION_CANCEL =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.CANCEL";

    /** Action to `Save` the current playlist */
    public static final String ACTION_SAVE =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.SAVE";

    /** The {@link Playlist} file to be loaded or saved */
    public static final String EXTRA_FILENAME =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME";

    /** The maximum age of a {@link Playlist} file in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Current {@link PlaylistStatus} */
    public static final String EXTRA_STATUS =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS";

    /** Broadcast when a task fails or is cancelled */
    public static final String BROADCAST_ACTION_ERROR =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.ERROR";

    /** Broadcast when a new {@link Playlist} is successfully loaded */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast when a new {@link Playlist} fails to load for whatever reason */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast when a new {@link Playlist} is successfully expanded */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast when a new {@link Playlist} is successfully saved */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast Extras

    /** Id of the loaded or expanded {@link Playlist} */
    public static final String EXTRA_PLAYLIST_ID =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID";

    // Extras

    /** Resource id of the File array containing the Playlist */
    public static final String EXTRA_FILES_RES_ID =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID";

    /** Resource id of the Title array containing the Playlist */
    public static final String EXTRA_TITLES_RES_ID =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource id of the Description array containing the Playlist */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource id of the TrackType array containing the Playlist */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Flag to indicate that the new Playlist wants to be immediately saved */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These flags are written on the main thread by onStartCommand and onDestroy, and read on the
     * worker thread that runs onHandleIntent, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with the static accessors. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio438625_PlaylistManager() {
        super("Audio438625_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio438625_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off entirely. Leaving the extra out
        // instead falls back to the 24-hour default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxMilliseconds) {
        Playlist result = null;
        // Load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // If the loader was cancelled or failed, result stays null; a cancel leaves the
                // status as the caller set it.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    // Age is measured from the moment before loading started. A file stamped 2 s
                    // before load() with a limit of 1000 ms is stale.
                    final long age = now - loader.timestamp;
                    if (maxMilliseconds > 0) {
                        // But only if the saved playlist is below the maxAge limit
                        if ((age < 0) || (age > maxMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);

                            // Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
                            // status STALE.
                            return result;
                        }
                    }
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before currentPlaylist is replaced, so
                    // getCurrentPlaylist() still returns the previous playlist at this point.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // No playlist file found
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // Some other error occurred
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException
            // if the stored text is not a PlaylistStatus name.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Matches the start of the action and broadcast names above, but not the EXTRA_ keys, which
     * omit the Audio438625 segment.
     */
    public static String getPackagePrefix() {
        return "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, reaches the failure branch: ERROR_SAVING plus
     * an error broadcast carrying that filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;

        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);

                // Reuses the loader field. onDestroy skips cancelling the loader while the status
                // is SAVING, so a running save is left alone.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        success = true;

                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in memory for broadcasts and persisted for the static query methods.
     * Those can run without a service instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persist the current status in the shared preferences
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is readable by getStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the name of the current in-memory status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcaster is only set in onCreate, so broadcasts must not be sent before the service
        // is created.
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which stays in place after the service is destroyed,
     * because onDestroy does not reset it.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Check if the playlist service is expanding a playlist
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // Check if the playlist service is loading or expanding a playlist
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // Check if the playlist service is saving or expanding a playlist
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcaster to report the results
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // `Cancel` any loading or expanding task
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if ((loader.isReading()) || (loader.isWriting())) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Attempt to load an existing saved playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long defaultHours = 24;
                // The long arithmetic gives 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only
                // when the intent has no max-age extra.
                final long defaultMaxAge = defaultHours * 60 * 60 * 1000;
                final long maxMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxMilliseconds);

                // A cancel arrives through onStartCommand on the main thread while loading runs
                // here. It is checked after loading, so a playlist loaded just before the cancel
                // is discarded. Once set, cancelled stays true for this instance.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remember the playlist as the current one
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistIntent);
                    }
                } else {
                    // Cannot load the playlist
                    final Intent playlistIntent = new Intent();
                    playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean success = false;
                String playlistId = null;

                // `Expand` the current playlist with the tracks given as resources
                Playlist newPlaylist = null;

                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // playlist partway through expanding. It shadows the static field, which is why
                // the later write uses the class name.
                final Playlist currentPlaylist = Audio438625_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    // Remember the current playlist id
                    playlistId = currentPlaylist.id;

                    final Resources resources = getResources();
                    // A missing resource id defaults to 0, which is not a valid resource.
                    // getStringArray then throws Resources.NotFoundException, so all four ids must
                    // be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null) && (resources != null)) {
                        // Initialize a new playlist `expander`
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            // Read the track arrays from the resources
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the description and cover art of the current playlist over
                            // to the expanded one.
                            expander.description = currentPlaylist.description;
                            expander.coverArt = currentPlaylist.coverArt;

                            // Copy the parameters of the current playlist
                            expander.author = currentPlaylist.author;
                            expander.copyright = currentPlaylist.copyright;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expansion takes precedence over a built playlist and reports
                    // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (newPlaylist != null) {
                        success = true;
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Remember the playlist as the current one
                            Audio438625_PlaylistManager.currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(playlistIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);

                            // success is already true, so returning only skips the failure check.
                            // The save reports its own result through PLAYLIST_SAVED or an error
                            // broadcast.
                            return;
                        }
                    }
                }
                if (!success) {
                    // something not right with the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again. If no playlist is current, it ends with
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Do nothing, actually cancellation is implemented in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intents reach onHandleIntent one at a time, so a cancel queued behind a running load
            // or expand would only be seen after it finished. It is therefore acted on here, on
            // arrival.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // `Cancel` the loading or expanding or saving task
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Now stop itself
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
