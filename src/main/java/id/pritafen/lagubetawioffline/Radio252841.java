/*
 * Lists the stations of one playlist file, plays them through the bound AudioService and shows a
 * station's track info. onCreate asks Radio252841_PlaylistManager to load the file.
 * PlaylistManagerReceiver answers PLAYLIST_NOT_LOADED with expandPlaylist and the other two
 * broadcasts with showPlaylist, which also hands a fresh copy to a player already on this list.
 * Between onStart and onStop the screen stays bound, and AudioServiceReceiver keeps the strip and
 * rows current. Track info runs from the context menu through pendingTrackInfoItem, dialog 3,
 * fetchTrackInfo and a loader, then to a callback that fills the fields for dialog 2.
 */
package id.pritafen.lagubetawioffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio screen: the stations of the Radio252841_track_* arrays as Radio252841_PlaylistManager keeps
 * them, played by AudioService from the control strip, and the track info of a station (dialog 2,
 * fetched behind the progress dialog 3).
 */
public class Radio252841 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * The same file name goes with LOAD, EXPAND and SAVE, so all three actions read or write one
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Radio252841_playlist.json";

    /**
     * Static, so every instance shares one checker; only isParentReachable uses it.
     */
    private static final AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * The stream URL whose status page failed last (stored by StreamInfoListener). That station gets
     * no second fetch, only its title and description.
     */
    volatile String lastFailedUrl;

    // What dialog 2 shows, filled by showTrackInfo, TrackTagsCallback and ListedInfoRunnable.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True from a filled result until dialog 2 is closed by OK or by cancelling.
     * refreshTrackInfoViews writes nothing while it is false, and the flag is kept across
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Built on the thread that creates the activity, so posted runnables (progress ticks, dialog
     * and toast runnables) run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set in onCreate; both receivers are registered on it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    /**
     * Null until the manager first answers; the button and list handlers check it before use.
     */
    private Playlist playlist;
    /**
     * Non-null only from onServiceConnected until disconnect or onStop, so every use is guarded by
     * a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was actually made.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The station chosen in the context menu; fetchTrackInfo reads it when dialog 3 is prepared,
     * and clearTrackInfo sets it back to null.
     */
    private AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoLoader trackInfoTask;
    /**
     * The content view of the newest dialog 2, replaced each time that dialog is built; null
     * before the first one.
     */
    private View trackInfoView;

    /**
     * On connect the screen takes over the service's copy of this list, so the rows follow the
     * player.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // From here until disconnect or onStop, the service is reachable through audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The service's list is adopted only when it is this same list; otherwise the screen
            // keeps the manager's copy.
            if (isPlayingThisPlaylist()) {
                showPlaylist(audioService.getPlaylist());
            }
            // Before connecting, isPlayingThisPlaylist was false and the strip showed the idle
            // state, so it is redrawn now.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Afterwards every check falls back to the idle state until the next bind.
            audioService = null;
        }
    };

    /**
     * Hears STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR from the player while the screen is
     * started.
     */
    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen's playback leaves this screen's strip and rows as they are.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // An error message replaces the now-playing text in the title; state and text changes
            // redraw the strip instead.
            if ("id.pritafen.lagubetawioffline.broadcast.ERROR".equals(intent.getAction())) {
                ((TextView) findViewById(R.id.track_title)).setText(
                        intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE"));
            } else {
                updateControls();
                // Every row is rebound, not only the one whose state changed.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Hears the manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts.
     */
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved list (or one older than a day): the manager builds it from the arrays.
            if ("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else if (Radio252841_PlaylistManager.getCurrentPlaylist() != null) {
                showPlaylist(Radio252841_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio252841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        // A swatch of -1 leaves the control strip's own background.
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers both receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252841_activity_title);
        // The stub is replaced by the radio_controls layout. The play, pause and stop views exist
        // only after inflate, so their listeners are set after it.
        ViewStub controls = findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // The adapter is attached later, by showPlaylist, once a list exists.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A bundle is present only when the screen is recreated; then dialog 2's fields and the
        // failed URL come back from onSaveInstanceState.
        if (bundle != null) {
            // Read before the managed dialogs are restored, which prepares dialog 2 from these.
            lastFailedUrl = bundle.getString("LastBad7Html");
            // A missing key reads as null, or as false for the flag, the same as on a fresh start.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackTitle = bundle.getString("TrackInfoTitle");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
        }
        // A load or expand still running for an earlier instance answers this one.
        if (!Radio252841_PlaylistManager.isBusyLoading(this)) {
            // The manager answers by broadcast, handled by PlaylistManagerReceiver once onStart
            // has registered it.
            loadPlaylist();
        }
        // The volume keys set the media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding uses the START action with player type 3, the same type playTrackAt sets;
        // BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent("id.pritafen.lagubetawioffline.audio.action.START", null, this, AudioService.class);
        intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
        // False when the bind could not be made, and then onStop skips unbindService.
        serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        IntentFilter audioFilter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
        audioFilter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are made anew on each start and live until onStop, so broadcasts sent while
        // the screen is stopped are not seen.
        audioServiceReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        IntentFilter playlistFilter = new IntentFilter("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        // Shows the idle strip at once; the connection callback redraws it when the service is
        // reached.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is written back with its current station, unless the manager is writing it.
        if (playlist != null && !Radio252841_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        // The flag is reset so a later onStop does not unbind twice.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        // Cleared here because unbinding does not call onServiceDisconnected.
        audioService = null;
        // Pairs with the registrations in onStart.
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, then forgotten along with its pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfo(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys must match those read back in onCreate.
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
    }

    /**
     * A saved list at most a day old answers PLAYLIST_LOADED; otherwise PLAYLIST_NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.action.LOAD", null, this, Radio252841_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved list older than one day counts as not
        // loaded.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
        startService(intent);
    }

    /**
     * The manager builds the list from the track arrays on the empty one handed over here (its id
     * and name), broadcasts PLAYLIST_EXPANDED and saves it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.action.EXPAND", null, this, Radio252841_PlaylistManager.class);
        // An empty list carrying only a name and the AUTOMATIC source; it becomes the manager's
        // current list before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252841/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Radio252841_PlaylistManager.setCurrentPlaylist(expander.build());
        // The arrays go as resource ids, not as their contents.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252841_track_files);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252841_track_titles);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252841_track_descriptions);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252841_track_types);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding writes the built list to PLAYLIST_FILENAME, so the next start
        // within a day can load it.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.action.SAVE", null, this, Radio252841_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The screen's list becomes the manager's current list before SAVE is sent, so that list
        // is the one written.
        Radio252841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lists newPlaylist. A player holding another copy of this list goes on with the new one, on
     * the station it plays.
     */
    private void showPlaylist(Playlist newPlaylist) {
        // True when the player holds this same list but as a different object, such as an older
        // copy after a reload.
        if (audioService != null && newPlaylist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getPlaylist() != newPlaylist) {
            AudioItem current = audioService.getCurrentItem();
            // The new list's current index becomes the position of the player's current URI in it;
            // with no current item it is -1, which onClick treats as none chosen.
            newPlaylist.setCurrentIndex(current != null ? newPlaylist.indexOfUri(current.uri) : -1);
            newPlaylist.playerState = audioService.getPlaybackState();
            // The player continues on the new object, so later rows and state refer to it.
            audioService.setPlaylist(newPlaylist);
        }
        playlist = newPlaylist;
        // The first list creates the adapter with this screen as click and menu listener; later
        // lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252841));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        updateControls();
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with isSamePlaylist rather than by identity, so a copy of this list held by the
        // player still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Pause shows while the player prepares or plays this list, play otherwise; the title is the
     * player's now-playing text. A stopped player, or one on another list, puts the time back to 0:00.
     */
    private void updateControls() {
        // Not stopped and not paused, so preparing counts as playing and shows pause.
        boolean playing = isPlayingThisPlaylist() && !audioService.isStopped() && !audioService.isPaused();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Another list, or no service, gives empty text, which shows no_track.
        String text = isPlayingThisPlaylist() ? audioService.getNowPlayingText() : "";
        ((TextView) findViewById(R.id.track_title)).setText(text.length() > 0 ? text : getString(R.string.no_track));
        // Any pending tick is dropped first, so at most one chain of progressUpdater runs; a
        // paused player on this list keeps the last time shown.
        uiHandler.removeCallbacks(progressUpdater);
        if (playing) {
            // Runs at once to show the time now; it schedules its own next tick.
            progressUpdater.run();
        } else if (!isPlayingThisPlaylist() || audioService.isStopped()) {
            ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(0));
        }
    }

    /** While the player plays this list, time_current shows the elapsed time, once a second. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the player stops playing this list, the chain ends without rescheduling; only a
            // later updateControls starts it again.
            if (isPlayingThisPlaylist() && audioService.isPlaying()) {
                ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(audioService.getPosition()));
                // One tick per 1000 ms.
                uiHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * The player takes this list and plays station index (or resumes it when it is paused there).
     */
    private void playTrackAt(int index) {
        // Does nothing until both the service and a list are present.
        if (audioService != null && playlist != null) {
            // The list and player type are set on the service before the play intent, so the
            // intent plays index from this list.
            audioService.setAutoStart(false);
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            // The index travels in the TRACK_INDEX extra, and type 3 is sent again with it.
            intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", index);
            intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
            startService(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                if (playlist != null) {
                    // Example: a current index of -1 (nothing chosen yet) plays index 0; otherwise
                    // the list's current station plays.
                    playTrackAt(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop use the service's own action strings, so both are ignored
                    // before the service connects.
                    startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index is ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Group 6 is "Track info"; the item id carries the station's index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Only a valid index gets a menu, so the item id read back in onContextItemSelected names
        // an existing station.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Any other group is left to the superclass.
        if (menuItem.getGroupId() == 6) {
            // Stored before showDialog(3) because preparing that dialog is what starts the fetch
            // for this item.
            pendingTrackInfoItem = playlist.getItem(menuItem.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 3 shows while the track info is fetched; cancelling it cancels the fetch.
            case 3:
                // Indeterminate, as the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the dialog entirely, so the next request builds and prepares a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        clearTrackInfo(Radio252841.this);
                        removeDialog(3);
                    }
                });
                return progressDialog;
            // Dialog 2 shows the track info; closing it either way ends showingTrackInfo.
            case 2:
                // Kept in trackInfoView so refreshTrackInfoViews writes into this dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the fields each time it shows, also after recreation, when they
        // came from the bundle.
        if (id == 2) {
            refreshTrackInfoViews(this);
        } else if (id == 3) {
            // Every time dialog 3 is prepared, a fetch starts for the pending item.
            fetchTrackInfo();
        }
    }

    /**
     * A live station's status page is read through StreamInfoFetcher, unless it failed last time
     * (then ListedInfoRunnable shows what the list knows). Other tracks have their tags read:
     * assets from the list's folder, remote files by URL.
     */
    private void fetchTrackInfo() {
        // Held in a final local because the anonymous fetcher needs it after clearTrackInfo has
        // nulled pendingTrackInfoItem.
        final AudioItem item = pendingTrackInfoItem;
        // Nothing to fetch, as in a screen restored while the progress dialog showed.
        if (item == null) {
            // The removal is posted rather than done inside onPrepareDialog, so it happens after
            // the current show finishes.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
            return;
        }
        // Three routes: live stations read a status page, assets are read from the APK, and
        // anything else is read by URI.
        if (item.type.isLiveStream()) {
            // A station whose status page failed last is not requested again; with lastFailedUrl
            // null, nothing matches.
            if (item.uri.equals(lastFailedUrl)) {
                uiHandler.post(new ListedInfoRunnable(this, item));
                return;
            }
            // The anonymous subclass adds a check after the fetch completes.
            StreamInfoFetcher fetcher = new StreamInfoFetcher(new StreamInfoListener(this, item)) {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // StreamInfoListener answers a failed status page only by storing its URL in
                    // lastFailedUrl; the progress dialog then gives way to the error.
                    if (item.uri.equals(lastFailedUrl)) {
                        clearTrackInfo(Radio252841.this);
                        uiHandler.post(new TrackInfoErrorToast(Radio252841.this));
                    }
                }
            };
            // Stored so it can be cancelled from dialog 3 or onDestroy.
            trackInfoTask = fetcher;
            fetcher.execute(item.uri);
        } else if (item.isAsset()) {
            AssetInfoLoader loader = new AssetInfoLoader(new TrackTagsCallback(this, item));
            trackInfoTask = loader;
            try {
                // The asset path joins the list's folder and the item's uri; for example, folder
                // "radio" and uri "a.mp3" give "radio/a.mp3".
                loader.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                e.printStackTrace();
                // The failure path forgets the request and posts the toast, which also removes
                // dialog 3.
                clearTrackInfo(this);
                uiHandler.post(new TrackInfoErrorToast(this));
            }
        } else {
            // Remote files are read by their URI.
            MetadataFetcher fetcher = new MetadataFetcher(new TrackTagsCallback(this, item));
            trackInfoTask = fetcher;
            fetcher.execute(item.uri);
        }
    }

    /**
     * Shows a live station's status from its status page: the song on air two lines below the
     * station's title, and the status and listener figures one a line.
     */
    static void showTrackInfo(Radio252841 radio, AudioItem item, StreamInfo info) {
        // Reached through StreamInfoListener when a status page answers.
        radio.removeDialog(3);
        clearTrackInfo(radio);
        // The platform's line separator, so the lines break on any device.
        String separator = System.getProperty("line.separator");
        // Example: title "Station" with song "Tune" gives "Station", a blank line, then "Tune"; an
        // empty song title leaves the station title alone.
        radio.trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        // Five lines: online or offline (any nonzero online counts as online), current with unique
        // listeners, peak, maximum and bitrate.
        radio.trackShoutcast = radio.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                + radio.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                + radio.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                + radio.getString(R.string.metadata_bitrate, info.bitrate);
        radio.trackDescription = item.description;
        // Must be true before showDialog(2), because onPrepareDialog fills the views only through
        // refreshTrackInfoViews, which writes nothing while this is false.
        radio.showingTrackInfo = true;
        prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    /** Forgets the finished (or cancelled) fetch. */
    static void clearTrackInfo(Radio252841 radio) {
        // Only forgets; a task still running is not cancelled here.
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    /**
     * Writes the track fields into dialog 2's views; a section without text is hidden, a track
     * without title shows track_has_no_title.
     */
    static void refreshTrackInfoViews(Radio252841 radio) {
        View view = radio.trackInfoView;
        // Writes nothing before dialog 2 has been built or while no info is showing.
        if (radio.showingTrackInfo && view != null) {
            ((TextView) view.findViewById(R.id.title_text)).setText(radio.trackTitle != null && radio.trackTitle.length() > 0
                    ? radio.trackTitle : radio.getString(R.string.track_has_no_title));
            showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, radio.trackArtist);
            showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, radio.trackAlbum);
            showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, radio.trackYear);
            showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, radio.trackShoutcast);
            showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, radio.trackDescription);
        }
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // Null or empty text hides the heading, the line and the text together; for example, an
        // empty trackYear removes the whole year section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Drops the last dialog 2, so showDialog(2) builds it afresh, scrolled to the top. */
    static void prepareTrackInfoDialog(Radio252841 radio) {
        radio.removeDialog(2);
    }

    /**
     * Binds one station to a status-page fetch: a result becomes dialog 2 through showTrackInfo,
     * while an error only marks the URL.
     */
    static final class StreamInfoListener
            implements StreamInfoFetcher.TrackListener {
        final Radio252841 radio;
        final AudioItem item;

        StreamInfoListener(Radio252841 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            Radio252841.showTrackInfo(radio, item, info);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only error codes -3 and -1 keep the URL in lastFailedUrl; other codes leave the earlier
            // value.
            if ((errorCode == -3) || (errorCode == -1)) {
                radio.lastFailedUrl = url;
            }
        }
    }

    /**
     * Receives the tags read by the asset or remote loader for one item.
     */
    static final class TrackTagsCallback
            implements TrackInfoCallback {
        final Radio252841 radio;
        final AudioItem item;

        TrackTagsCallback(Radio252841 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the refreshed fields.
            radio.removeDialog(3);
            Radio252841.clearTrackInfo(radio);
            radio.trackTitle = item.title;
            // Missing info gives empty strings rather than null, so the views show blanks;
            // trackShoutcast is always cleared.
            if (trackInfo != null) {
                radio.trackArtist = trackInfo.artist;
                radio.trackAlbum = trackInfo.album;
                radio.trackYear = trackInfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            // This writes into the current view, which prepareTrackInfoDialog then drops; the
            // dialog that showDialog(2) builds gets its text in onPrepareDialog.
            Radio252841.refreshTrackInfoViews(radio);
            radio.showingTrackInfo = true;
            Radio252841.prepareTrackInfoDialog(radio);
            radio.showDialog(2);
        }
    }

    /**
     * Posted instead of a fetch when the station's status page failed last time.
     */
    static final class ListedInfoRunnable
            implements Runnable {
        final Radio252841 radio;
        final AudioItem item;

        ListedInfoRunnable(Radio252841 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Only the title and description come from the item. Here prepareTrackInfoDialog runs
            // before the fields are filled.
            radio.removeDialog(3);
            Radio252841.clearTrackInfo(radio);
            Radio252841.prepareTrackInfoDialog(radio);
            radio.trackTitle = item.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = item.description;
            Radio252841.refreshTrackInfoViews(radio);
            // Set before showDialog(2) so onPrepareDialog fills the new dialog.
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened or a status page failed.
     */
    static final class TrackInfoErrorToast
            implements Runnable {
        final Radio252841 radio;

        TrackInfoErrorToast(Radio252841 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            // The progress dialog goes first, so the toast is not shown while it still waits.
            radio.removeDialog(3);
            Toast.makeText(radio,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
