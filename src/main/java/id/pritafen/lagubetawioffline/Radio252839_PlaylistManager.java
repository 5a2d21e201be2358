/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every phase records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. The static currentPlaylist is
 * shared by all instances: a successful load or expand replaces it when broadcasting, and EXPAND
 * and SAVE read it as their input. A load or setCurrentPlaylist must therefore come first. CANCEL
 * is handled in onStartCommand on the main thread, which flags the running loader and expander;
 * the worker checks those flags after each phase.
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
 * A service which handles playlist management tasks such as loading, expanding or saving them in the background.
 */
public class Radio252839_PlaylistManager extends IntentService {
    /** Playlist manager state. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Playlist most recently loaded or expanded. */
    private static Playlist currentPlaylist;

    /** Sends local broadcasts about playlist operations. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader for the current load or save. Each of those replaces it, and it is kept in a field so
     * onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander for the current EXPAND request, kept in a field so a cancel can reach it while
     * addTracks is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset in this instance; once it is true, later LOAD and
     * EXPAND requests handled by the same instance report cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the IntentService worker thread.
     */
    public Radio252839_PlaylistManager() {
        super("Radio252839_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process through LocalBroadcastManager; the instance is
        // fetched here because the service context is usable only once it has been created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored, since onHandleIntent can receive one when the service is
        // restarted.
        if (intent != null) {
            final String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillis =
                        intent.getLongExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails before any file access; for null,
                // broadcastError adds no FILENAME extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                // A cancel can arrive while loadPlaylist runs, so this check comes afterwards and
                // overrides whatever status loadPlaylist set, and a completed load is then not
                // broadcast. The expander test looks at whatever expander an earlier EXPAND left
                // in the field.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // A null playlist means not found, stale, failed or errored; the status
                // loadPlaylist set travels in the STATUS extra of the not-loaded broadcast.
                if (loadedPlaylist != null) {
                    broadcastLoadedPlaylist(playlistFilename, loadedPlaylist);
                }
                else {
                    broadcastPlaylistNotLoaded(playlistFilename);
                }
            }
            else if ("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static is read once, so the rest of the expansion works on one playlist even
                // if setCurrentPlaylist replaces it meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    // All four array IDs must be supplied: the default 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    final int trackFilenamesResId =
                            intent.getIntExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId =
                            intent.getIntExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;
                    // The save flag is read only when FILENAME is not the empty string; a missing
                    // (null) filename still reads it, and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        savePlaylist = intent.getBooleanExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion starts stops here, before any
                    // resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a cancel in
                            // onStartCommand can call cancel() on it during the build.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] trackFilenames = resources.getStringArray(trackFilenamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's description, cover art,
                                // author and copyright before the resource arrays are passed to
                                // addTracks.
                                expander.description = sourcePlaylist.description;
                                expander.coverArt = sourcePlaylist.coverArt;
                                expander.author = sourcePlaylist.author;
                                expander.copyright = sourcePlaylist.copyright;
                                playlist = expander.addTracks(trackFilenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks discards the result even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcastExpandedPlaylist also makes the expanded playlist current, so
                        // later SAVE or EXPAND requests work on it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastExpandedPlaylist(playlist);
                        }

                        // Saving here moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                }
                else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME"));
            }
            else if ("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. stopSelf then ends the
        // service, and onDestroy repeats the cancellation for anything still active.
        if (intent != null && "id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly; the isCancelled checks in
                // loadPlaylist and onHandleIntent see this.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is cancelled unless the status is SAVING, so
        // destroying the service does not cut off a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The prefix matches action and broadcast names but not the extra keys, which use a prefix
     * without Radio252839.
     */
    public static String getPrefix() {
        return "id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.LOAD", null, context, Radio252839_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check, so the file is accepted however old it is.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so any ContextWrapper in the app
        // can query the service's last status.
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant; the getString default applies only if the key disappears between contains
            // and getString.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers see the last status written, which remains until the next setStatus, even
     * across restarts of the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other components supply the playlist that later EXPAND and SAVE requests start from.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field and the stored copy are updated together; the field supplies the STATUS extra in
     * the error and not-loaded broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPrefs = getSharedPreferences("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call in the same process sees the
                // new value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader replaces the field before load, so a cancel during the read reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// now is taken before the file is read, so age is measured from the time of the
            	// request, not from when loading finishes.
            	final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A file that could not be read gives ERROR_LOADING, as an I/O error does.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000: a timestamp 2 hours old gives age 7200000, which
                    // is within range, so FRESH; a timestamp 25 hours old gives age 90000000, so
                    // STALE and null is returned; a future timestamp gives a negative age, so
                    // STALE unless maxAgeMillis <= 0.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here; currentPlaylist itself is set
                        // later, in broadcastLoadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            }
            catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field, so onDestroy sees
            // a writing loader while the status is SAVING and leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast at the end.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure or cancellation produced this
        // broadcast.
        broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoadedPlaylist(final String playlistFilename, final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only when a successful load is broadcast, not when
            // loadPlaylist returns.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", playlistFilename);
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", playlistFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpandedPlaylist(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
