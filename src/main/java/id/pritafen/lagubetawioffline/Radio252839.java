/*
 * Drives a radio track-list screen. It gets its playlist from resource arrays, either built
 * directly or loaded and expanded by the Radio252839_PlaylistManager service, and plays it through
 * a bound AudioService. onStart binds the player and registers three local broadcast receivers;
 * onStop saves, unbinds and unregisters them, so service and manager results reach the screen only
 * between those calls. The playlist field is shared with the service through setPlaylist, and
 * whichever of the binding and the playlist arrives second triggers any pending auto-play. Context
 * menu groups lead to ringtone setting behind two permission steps, sharing, cache downloads and a
 * track-info dialog filled by asynchronous fetchers.
 */
package id.pritafen.lagubetawioffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-selection and context-menu listener, so every button press
 * and list row action arrives back in this class. Its state lives in plain fields and is only
 * touched on the main thread, except what the background cache task reads.
 */
public class Radio252839 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuListener
{

    /**
     * Asks Radio252839_PlaylistManager to load the saved playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     * maxAgeMillis is passed through unchanged under the MAX_AGE_MILLISECS extra; onCreate passes
     * one day, or 0 while a track-info dialog is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.LOAD", null, this, Radio252839_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252839_playlist.json");
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors AudioService broadcasts into the play, pause, seek and title controls. It is
     * registered in onStart and unregistered in onStop, so updates arrive only while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String receivedAction = intent.getAction();
            // Broadcasts about another playlist's playback are dropped before any action is
            // examined, so playback from a different list cannot change this screen's buttons or
            // title.
            if(!isPlayingThisPlaylist())
                return;
            if("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED".equals(receivedAction))
            {
                String stateName = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.STATE");
                // The STATE extra carries the name of a PlaybackState constant, which valueOf
                // turns back into the enum; a name outside the enum makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(stateName)){
                    // A new track is starting. The screen shows its title and the pause button,
                    // stops any paused blinking with the time label left visible, and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // Stopping the blinker alone could leave the label in its hidden phase, so
                        // the label is forced visible as well.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again here
                        // before the reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track string, so
                        // that placeholder survives a stop. A null statusText also leaves the
                        // title alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the time label blinks. The blinker is stopped again by the
                    // Preparing, Stopped and Playing cases.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list, so row indicators can follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // A position update moves the seek bar when one exists and always rewrites the time
            // label. A missing SEEK_POSITION extra reads as 0.
            if("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED".equals(receivedAction))
            {
                if(seekBar != null)
                {
                    int newPosition = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else
                {
                    int newPosition = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                return;
            }
            if("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction))
            {
                String nowPlayingText = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // instead while the service is stopped and the title is not already the no-track
                // string.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is registered for, but it falls past this test with no effect. Only
            // ERROR shows its message in the title, and a null message leaves the title as it is.
            if(!"id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED".equals(receivedAction)
                    && "id.pritafen.lagubetawioffline.broadcast.ERROR".equals(receivedAction))
            {
                String errorMessage = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to Radio252839_PlaylistManager results. A loaded or expanded playlist replaces the
     * playlist field, a missing file triggers expansion from resources, and an expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. The service follows the new list only if
                // it holds no playlist or one matching the old field, so another screen's playback
                // is left alone.
                boolean isTracked = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list is given repeat OFF and the shuffle mode stored in preferences,
                // whatever values the file held.
                Playlist.RepeatMode targetRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode targetMode = getPlaylistMode();
                // The manager publishes its result through a static holder, not through the
                // broadcast extras. A null result leaves the current list, view and service
                // untouched.
                Playlist current = Radio252839_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = targetRepeat;
                    playlist.mode = targetMode;
                    // syncServicePlaylist carries the service's current track over to the new
                    // list. The view is then rebound, and the list is saved back with its reset
                    // modes.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    // syncServicePlaylist returns early when the service's list does not match the
                    // new one by isSamePlaylist. This branch still hands the new list over when
                    // the service was following the old field. playerType is set to 3 beside each
                    // setPlaylist call in this class.
                    if (isTracked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blinking when the reload happens during a pause, because
                    // updateNowPlaying does not touch the blinker.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist was available, so the list is rebuilt from the resource arrays
            // through the manager.
            if("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, but the list is not saved here, because expandPlaylist
            // asked the manager to save after expanding. The refresh spinner is hidden even when
            // no playlist came back.
            if("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceListCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode newMode = getPlaylistMode();
                Playlist newPlaylist = Radio252839_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.mode = newMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceListCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR broadcast enters this block; PLAYLIST_SAVED passes through with no
            // effect. An ERROR_EXPANDING status ends the refresh spinner and other statuses are
            // ignored. A status name outside PlaylistStatus makes valueOf throw.
            if(!"id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.ERROR".equals(action)){
                String statusName = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus requestStatus = PlaylistStatus.valueOf(statusName);
                    switch (requestStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Off the UI thread, reconciles the cache service's record for each playlist item with the
     * file on disk and with the player's state. It reports whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {

        @Override
        protected final Boolean doInBackground(Object... aobj)
        {
            boolean pendingUiChanges = false;
            // Nothing is checked without both a playlist and a bound cache service; the task then
            // returns false.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    // currentAudio is the empty item unless the service plays this list, so rows
                    // are matched against the player's track only when this list is the one
                    // playing.
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudio = playlistPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextAudio = playlist.getItem(i);
                        if (nextAudio != null) {
                            String fileName = nextAudio.uri;
                            boolean isCurrent = nextAudio.isSameAs(currentAudio);
                            if (cacheService.isItemPresent(fileName)) {
                                CacheItem nextItem = cacheService.getCacheItem(fileName);
                                // Because filePresent requires cacheEnabled, every pinned item is
                                // marked not downloaded whenever caching is off, even if its file
                                // exists.
                                if (nextItem.downloaded) {
                                    boolean filePresent = cacheEnabled && hasCachedFile(nextItem.fileName);
                                    if (!filePresent) {
                                        cacheService.setItemDownloaded(fileName, false);
                                        pendingUiChanges = true;
                                    }
                                } else if (nextItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filePresent = cacheEnabled && hasCachedFile(nextItem.fileName);
                                    if (filePresent) {
                                        cacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    pendingUiChanges = true;
                                }
                                CacheItem.CacheState state = nextItem.state;
                                // With auto download on, a QUEUED item is handed to the download
                                // queue unless it is a live stream or not cacheable. A PLAYING or
                                // STREAMING mark on any row that is not the current track of this
                                // playing list becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (nextAudio.isCacheable() && !nextAudio.type.isLiveStream()) {
                                        cacheService.queueDownload(nextAudio.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !isCurrent)) {
                                    cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    pendingUiChanges = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. A stopped player leaves it
                            // unchanged. This runs even when the cache holds no record for the
                            // item.
                            if (playlistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    cacheService.setItemState(fileName,
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    pendingUiChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    pendingUiChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are reconciled; queued
                    // and playing states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem nextAudio = playlist.getItem(i);
                        if (nextAudio != null) {
                            String fileName = nextAudio.uri;
                            if (cacheService.isItemPresent(fileName)) {
                                CacheItem nextItem = cacheService.getCacheItem(fileName);
                                if (nextItem.downloaded) {
                                    boolean filePresent = cacheEnabled && hasCachedFile(nextItem.fileName);
                                    if (!filePresent) {
                                        cacheService.setItemDownloaded(fileName, false);
                                        pendingUiChanges = true;
                                    }
                                } else if (nextItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filePresent = cacheEnabled && hasCachedFile(nextItem.fileName);
                                    if (filePresent) {
                                        cacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        cacheService.setItemState(fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    pendingUiChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return pendingUiChanges;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list at most once, and only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The inflated content of dialog 2. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Every use checks it for null, and the download and delete
     * actions fall back to an intent sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Filled in onCreate from AppInfo.getLabelResId while it still holds -1. It is passed to
     * AppInfo.getLabel for the fallback share text.
     */
    int defaultThemeId;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy, it can be
     * the very object the service holds, sharing its current index.
     */
    private Playlist playlist;
    /**
     * Set when the binding connects and cleared in onDestroy. Binding is asynchronous, so every
     * path that uses it allows for null.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the receiver
     * compares it with the no-track string.
     */
    private String statusText;
    /**
     * The ringtone action waiting on a permission: request code 1, 2 or 3 in pendingRequestCode
     * and the list index in pendingItemIndex, both -1 when nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private boolean retainingConfig;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerSourceMode playbackMode;
    private Toast toast;
    /**
     * True when the resource arrays describe a playlist that must go through the manager. It is
     * restored from saved state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the service and the playlist are ready. It is true only
     * for a fresh launch not opened from the notification, and is cleared after the first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * These fields hold the contents of the track-info dialog (id 2). They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 shows; non-null means a fetch
     * is pending. It is saved under GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is cancelled by onDestroy or when the progress dialog is cancelled,
     * and cleared when its result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address of the last live stream whose info fetch failed, saved under LastBad7Html. A repeat
     * request for the same address skips the fetch.
     */
    volatile String lastFailedUrl;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. When false, the item is removed and refreshMenuItem
     * stays null, so the spinner calls do nothing.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Foreground and accent colors for the control bar. Both start at 0xdfffffff and are replaced
     * by applyToolbarColors.
     */
    private int toolbarColor;
    private int accentColor;
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bindService call not
     * yet released, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flags for which context menu entries are offered; in this class they are set only in the
     * constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionAllowed;
    /**
     * Phase of the blinking time label. Each tick shows the label when the flag is true, hides it
     * when false, then flips the flag.
     */
    private boolean timeBlinkVisible;
    /**
     * Created when the activity is constructed, which happens on the main thread, so fetch
     * callbacks post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation;
    private AudioCacheControl progressWatcher;
    private static boolean firstLaunch;
    private int toolbarSwatchColor;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker themeChecker;
    /**
     * Index from the AutoPlayTrack extra, or -1. It takes precedence over autoPlayOnStart and is
     * consumed by the first play attempt, whether or not playback starts.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private PeriodicBlinker blinkTimer;
    private Runnable progressUpdater;

    static 
    {
        firstLaunch = true;
        themeChecker = new AndromoActivity.ThemeChecker();
    }

    /**
     * Sets the starting values and builds the two service connections and two runnables. None of
     * them runs until a bind or a post happens.
     */
    public Radio252839()
    {
        defaultThemeId = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playbackMode = PlayerSourceMode.STREAM;
        toast = null;
        toolbarColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareActionAllowed = true;
        timeBlinkVisible = false;
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is cast to ServiceBinder, and the service object is taken from its
                // serviceRef. The checks below still allow for a null result.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                // Resumes the blinking when the screen reconnects to a list that is already
                // paused.
                if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.start();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service holds a non-empty list, this screen adopts it when it is the
                    // same playlist, so both share one object and its current index; a different
                    // list is left playing. An empty or missing service list is replaced by this
                    // screen's list.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
                            if(audiolistadapter != null)
                                audiolistadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // An explicit AutoPlayTrack index takes precedence over start-at-zero. Both
                    // flags are cleared so refreshPlaylistView does not trigger a second play. A
                    // list the service already plays, or holds paused, is not restarted.
                    boolean startable = audioService.isStopped() || !playlist.isSamePlaylist(audioService.getPlaylist());
                    if(autoPlayTrackIndex >= 0)
                    {
                        if(startable)
                            playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if(autoPlayOnStart)
                    {
                        if(startable)
                            playTrackAt(0);
                        autoPlayOnStart = false;
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Switches the cache service to audio_cache.dat, then merges Radio252839_cache.dat
                // into it, in that order.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCacheFile("audio_cache.dat");
                cacheService.mergeCacheFile("Radio252839_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // The progress watcher depends on the cache service, so it is dropped with the
                // connection.
                cacheBound = false;
                progressWatcher = null;
            }

        };
        // Toggles the elapsed time label on each tick so it blinks while paused.
        blinkTimer = new PeriodicBlinker(new Runnable() {

            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    if(timeBlinkVisible)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
        // Refreshes the seek bar and time label from the service position and reposts itself every
        // second while playing, so the chain ends once playback stops. A position of -1 shows
        // 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int i = audioService.getPosition();
                        if(i != -1)
                        {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        // Without a seek bar, the repost goes through the time label's message
                        // queue instead.
                        int j = audioService.getPosition();
                        if(j != -1)
                            setTimeText(TimeFormatter.format(j));
                        else
                            setTimeText("0:00");
                        if(audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
    }

    /**
     * The playlist reaches the manager through its static holder rather than the intent, so it is
     * set before the SAVE request starts. The file name matches the one loadPlaylist and
     * expandPlaylist use.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.SAVE", null, this, Radio252839_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252839_playlist.json");
        Radio252839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's list matches it by
     * isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands a freshly loaded playlist to the player service, keeping the current track if it is still there.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepareComparison();
                // When the service already holds the very object this screen shows, the index is
                // already shared and needs no mapping.
                if(!servicePlaylist.isSameInstance(playlist))
                {
                    // A service playing an unrelated list is left untouched: the method returns
                    // before setPlaylist.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is playing, that item
                    // is looked up in the new list by item, then by uri. For example, a track
                    // found at position 4 after a reload makes index 4.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the player state into the new list so saveListState can record it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the pending ringtone
     * action continues to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio252839_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent link is offered only when ThemeChecker reports the theme named material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets retainingConfig before the base class supplies the retained object; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Below API level M the system grants this permission at install, so the method returns true.
     * From M on it depends on the user's grant, checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Places a fresh, empty playlist in the manager's holder, then asks the manager to expand it
     * from the four resource arrays and save the result to Radio252839_playlist.json. Completion
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252839_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Radio252839/radio_playlist_3";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.mode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives the directly built
        // list.
        playlistexpander.id = getClass().getName();
        Radio252839_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252839_track_files);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252839_track_titles);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252839_track_descriptions);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252839_track_types);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252839_playlist.json");
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, it only records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any recorded request, so a spinner asked for
     * before the menu existed is not shown later.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Builds share text as title followed by artist, album and year in parentheses, keeping only
     * the parts present, with ", " between them. For example, title Song, artist A and year 1999
     * give "Song (A, 1999)". The result is wrapped in listening_to, so even a null item returns
     * that string formatted with empty text.
     */
    private String nowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                boolean hasAlbum;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                boolean hasYear;
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                text = title;
                if(hasArtist || hasAlbum || hasYear)
                {
                    text = (new StringBuilder(String.valueOf(text))).append(" (").toString();
                    if(hasArtist)
                    {
                        text = (new StringBuilder(String.valueOf(text))).append(artist).toString();
                        if(hasAlbum)
                            text = (new StringBuilder(String.valueOf(text))).append(", ").append(album).toString();
                        if(hasYear)
                            text = (new StringBuilder(String.valueOf(text))).append(", ").append(year).toString();
                    } else
                    if(hasAlbum)
                    {
                        text = (new StringBuilder(String.valueOf(text))).append(album).toString();
                        if(hasYear)
                            text = (new StringBuilder(String.valueOf(text))).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        text = (new StringBuilder(String.valueOf(text))).append(year).toString();
                    text = (new StringBuilder(String.valueOf(text))).append(")").toString();
                }
                String withUri = text;
                // Streamable items get their uri appended after a space, for example "Song (A) "
                // followed by the uri.
                if(audioitem.isStreamable())
                {
                    withUri = text;
                    if(text.length() > 0)
                        withUri = (new StringBuilder(String.valueOf(text))).append(" ").toString();
                    withUri = (new StringBuilder(String.valueOf(withUri))).append(audioitem.uri).toString();
                }
                text = withUri;
            } else
            {
                // Without a title the uri is used alone; with neither, the text stays empty.
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Stores the pending pair, then either sets the sound at once when storage write permission is
     * held, or asks for it; on a grant, onRequestPermissionsResult finishes using the stored
     * index. Codes 1, 2 and 3 map to types 1, 2 and 4, which getRingtoneTypeLabel names ringtone,
     * notification and alarm.
     */
    private void requestStoragePermissionThenSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the dialog explains first, and its positive button
            // makes the real request with the stored code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // Any result other than the two buttons, or a cancel, clears the pending
                        // pair.
                        case DialogInterface.BUTTON_NEGATIVE: 
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio252839.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }

                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
        } else
        {
            switch(requestCode)
            {
            case 1:
                setRingtoneForItem(itemIndex, 1);
                break;
            case 2:
                setRingtoneForItem(itemIndex, 2);
                break;
            case 3:
                setRingtoneForItem(itemIndex, 4);
                break;
            default:
                break;
            }
            // The pair is cleared after an immediate set, since no permission result will follow.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Read by every playlist build and load path, so a shuffle choice made in setPlaylistMode
     * carries across lists and launches. A stored name that matches no PlaylistMode constant makes
     * valueOf throw.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        // The saved mode comes first, as on the audio screens; a missing key reads as SEQUENTIAL.
        Playlist.PlaylistMode playlistmode = Playlist.PlaylistMode.valueOf(
                getAppPreferences().getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if(playlistmode == null){
            if(playlist != null){
                playlistmode = playlist.mode;
            }else if (audioService != null){
                playlistmode = audioService.getPlaylistMode();
            }else{
                playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistmode;
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, and scrolls to the
     * saved row. It then performs any pending auto-play if the service is also ready.
     * onServiceConnected does the same when the service arrives later, so whichever comes second
     * starts playback.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            // The activity is passed as both the adapter's track click listener and its context
            // menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio252839));
        } else
        {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
            if(audiolistadapter != null)
                audiolistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean flag;
                if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    flag = true;
                else
                    flag = false;
                // && binds tighter than ||, so this reads: play if the service is stopped, or if it
                // is paused on a different playlist. The requested index is consumed whether or
                // not playback starts.
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else
            {
                // With no pending auto-play, the method ends here.
                if(!autoPlayOnStart)
                    return;
                boolean flag1;
                if(playlist.isSamePlaylist(audioService.getPlaylist()))
                    flag1 = true;
                else
                    flag1 = false;
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrackAt(0);
            }
            // Cleared even when nothing was played, so the start-at-zero chance is used only once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Pulls this list's state from the service: the title if not yet shown, the position text, the
     * progress polling while playing, and the play/pause buttons. It does nothing when the service
     * plays another list.
     */
    private void updateNowPlaying()
    {
        if(audioService == null || !isPlayingThisPlaylist())
            return;
        if(audioService.hasTrack())
        {
            // The title is filled only while titleView is unset, which playTrackAt and onStop
            // force by clearing it.
            if(titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int i = audioService.getPosition();
            String s;
            if(i != -1)
                s = TimeFormatter.format(i);
            else
                s = "0:00";
            setTimeText(s);
            // Starts the once-a-second progressUpdater chain through the time label's queue.
            if(audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressUpdater, 1000L);
        } else
        {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(s);
    }

    /**
     * Caches the time label on first use; if the view is missing, the call does nothing.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Applies the mode to this screen's list and to whatever list the service holds, then persists
     * it under PLAYLIST_MODE, where getPlaylistMode reads it. A non-empty message is shown as a
     * toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistmode, String s)
    {
        if(playlist != null)
            playlist.mode = playlistmode;
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
            playlist1.mode = playlistmode;
        SharedPreferences sharedpreferences = getAppPreferences();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Applies the repeat mode to the service and this list, then persists it under REPEAT_MODE,
     * where the repeat indicator reads the current setting back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAppPreferences();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences file that
     * saveListState and restoreListPosition use.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Makes index i current, hands the list to the service, and sends its play action with
     * TRACK_INDEX i. If the adapter cannot resolve the index or no service is known, nothing is
     * sent.
     */
    private void playTrackAt(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioitem;
        if(audiolistadapter != null)
            audioitem = audiolistadapter.getItem(i);
        else
            audioitem = null;
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes updateNowPlaying rewrite the title for the new track.
            titleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and the connection
            // that follows refreshes the display through onServiceConnected.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, plus this list's player state and current index, in the
     * activity-private preferences. Called from onPause and before a refresh.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while one row taller than the list is
            // shown; it is stored as 0.
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or without a cache service. Otherwise it checks
     * whether a file exists at the path the service assigns to that name.
     */
    private boolean hasCachedFile(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachedFilePath(s)).exists();
    }

    /**
     * Names ringtone types 1, 2 and 4 for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        switch(ringtoneType)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(ringtoneType).toString());

        case 1:
            return getString(R.string.ringtone);

        case 2:
            return getString(R.string.notification_sound);

        case 4:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * Checks external storage, the index, the item kind and, for ringtones, phone capability, then
     * hands the item and the playlist folder to SetRingtoneService. Each failed check shows a long
     * toast instead.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeLabel(ringtoneType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null)
        {
            AudioItem audioitem;
            if(playlist.isValidIndex(itemIndex))
                audioitem = playlist.getItem(itemIndex);
            else
                audioitem = null;
            if(audioitem != null)
            {
                // Live streams cannot be set as a sound; ringtone type 1 additionally needs a
                // device with telephony.
                if(audioitem.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getRingtoneTypeLabel(ringtoneType)
                    }), Toast.LENGTH_LONG).show();
                else
                if(!hasTelephony() && ringtoneType == 1)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause;
        if(playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * With -1, the foreground is the toolbar theme's contrast color, and without a toolbar theme
     * the previous toolbarColor is kept; any other value is used directly. The foreground tints
     * the play, pause and stop icons and colors the title and time text.
     */
    private void applyToolbarColors(int color)
    {
        if(color == -1)
        {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                color = toolbarColor;
            }
        } else
        {
            toolbarColor = color;
        }
        // The accent starts as the foreground and becomes the theme's secondary text color for
        // that foreground when a toolbar theme exists.
        accentColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColor);
        ImageView imageview = findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textview = findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(toolbarColor);
        TextView textview1 = findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(toolbarColor);
        ImageView imageview2 = findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Compares against "mounted", the external storage state string for media that is mounted with
     * read/write access.
     */
    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device cannot
     * take a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * i colors the control bar background, and a value of -1 leaves the background alone; j goes
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores the dialog and status
     * state, decides on auto-play, and then obtains the playlist. It asks the manager when the
     * resources need expansion and builds the list directly otherwise. If the manager is still
     * busy from an earlier instance, no request is sent.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio252839_activity_title);
        ViewStub viewstub = findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(defaultThemeId == -1)
            defaultThemeId = AppInfo.getLabelResId(this);
        boolean trackInfoRequested;
        if(bundle != null)
        {
            // trackInfoRequested also becomes true for a fetch interrupted by recreation, so the
            // playlist load below uses an age of 0.
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                trackInfoRequested = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            // AutoPlayTrack names a track to play once ready; -1 when absent. fromNotification
            // suppresses the start-at-zero behaviour.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch. A restored instance, or a launch from the
        // notification, leaves playback as it is.
        autoPlayOnStart = bundle == null && !fromNotification;
        // While an earlier request is still loading or expanding, the result arrives later through
        // PlaylistManagerReceiver.
        if(!Radio252839_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio252839_track_types, R.array.Radio252839_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis;
                // A day's age limit normally; 0 while track info is shown or being fetched.
                if(!showingTrackInfo && !trackInfoRequested)
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                else
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else
            {
                // Non-expandable resources are built straight into a playlist with the same name,
                // modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.name = "Radio252839/radio_playlist_3";
                Playlist.PlaylistExpander withTracks = playlistexpander.withTrackResources(this, R.array.Radio252839_track_files, R.array.Radio252839_track_titles, R.array.Radio252839_track_descriptions, R.array.Radio252839_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.mode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else
        {
            // On a fresh start no saved state supplies the expandable flag, so it is computed
            // here.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio252839_track_types, R.array.Radio252839_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running.
            if(Radio252839_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Fills contentAdLayout through AdLoader; onDelayedAdLoad repeats this.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // Applies toolbar-theme colors now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Shows share as an always-visible action, or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested earlier starts now that refreshMenuItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareActionAllowed)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem stays null when the item is removed, which turns showRefreshAction into
        // a recorded request only.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the pending item and the service reference; unbinding
     * already happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each button sends its action to the service. Previous and next go through the service only
     * when it plays this list; otherwise they move the list's own current index and redraw, or
     * show a toast without a list.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null){
            return;
        }

        switch(view.getId()){
            case R.id.play:
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play always resends this list with its current index, or 0 without a list.
                    intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // isPlayingThisPlaylist guarantees audioService is non-null in this branch.
            case R.id.prev:
                if (isPlayingThisPlaylist()){
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }else if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles against the stored mode: SEQUENTIAL switches to SHUFFLE, and any other mode
            // switches to SEQUENTIAL.
            case R.id.indicator_shuffle:
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:

                // The saved mode is the current one; a missing key reads as OFF.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new setting.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Negative indexes are ignored; any other goes to playTrackAt.
     */
    @Override
    public final void onTrackSelected(int i)
    {
        if(i < 0) {
            return;
        }
        playTrackAt(i);
    }

    /**
     * Menu group ids double as action codes for onContextItemSelected, and the item id carries the
     * row index. Track info is offered only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i)){
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForItem.
            if(ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id giving the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // An item id of -1 carries no row and is passed to the base class.
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
        // Ringtone, notification and alarm each check write-settings access first and detour
        // through the settings screen when it is missing. Codes 1, 2 and 3 then carry on to the
        // storage permission step.
        case 1:
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                    requestStoragePermissionThenSet(1, i);
                else
                    requestWriteSettingsPermission(1, i);
            }
            break;
        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    requestStoragePermissionThenSet(2, i);
                else
                    requestWriteSettingsPermission(2, i);
            }
            break;
        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    requestStoragePermissionThenSet(3, i);
                else
                    requestWriteSettingsPermission(3, i);
            }
            break;
        case 4:
            // Shares the item's text through ACTION_SEND; an empty text falls back to listening_to
            // with the app label.
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if(audioitem != null)
                    {
                        String s = nowPlayingText(audioitem);
                        String s1;
                        if(s.length() == 0)
                            s1 = getString(R.string.listening_to, new Object[] {
                                AppInfo.getLabel(this, defaultThemeId)
                            });
                        else
                            s1 = s;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);

        // Downloads a cacheable, non-live item and plays it when done. The play intent and a
        // reload intent for this playlist file travel as PendingIntents.
        case 11:
            if(playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(i);
                if(audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream())
                {
                    // j is the play PendingIntent's request code. The reload PendingIntent takes
                    // its own code from a second RequestCodes.next call, so the two are not merged
                    // by the system.
                    int j = RequestCodes.next();
                    Playlist playlist3 = playlist;
                    String title = audioitem2.title;
                    Intent intent1 = new Intent("id.pritafen.lagubetawioffline.audio.action.PLAY", null, this, AudioService.class);
                    intent1.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", i);
                    intent1.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
                    if(playlist3 != null)
                        intent1.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_ID", playlist3.id);
                    intent1.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_MANAGER_PREFIX", Radio252839_PlaylistManager.getPrefix());
                    if(title != null && !title.isEmpty())
                        intent1.putExtra("id.pritafen.lagubetawioffline.extra.TITLE", title);
                    Intent intent2 = Radio252839_PlaylistManager.createLoadIntent(this, "Radio252839_playlist.json");
                    intent1.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, j, intent1, 0);
                    if(pendingintent != null)
                    {
                        // The bound cache service is called directly. Without it, a DOWNLOAD
                        // intent carrying the same uri and the pending play intent is sent.
                        if(cacheService != null)
                        {
                            cacheService.downloadAudio(audioitem2.uri, false, true, pendingintent);
                        } else
                        {
                            Intent intent3 = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioitem2.uri);
                            intent3.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true);
                            intent3.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent3);
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues a download of a cacheable, non-live item with no playback afterwards.
        case 12:
            if(playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.type.isLiveStream())
                    if(cacheService != null)
                    {
                        cacheService.queueDownload(audioitem1.uri);
                    } else
                    {
                        Intent intent4 = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioitem1.uri);
                        intent4.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
                        startService(intent4);
                    }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if(playlist != null && cacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if(audioitem3 != null)
                    cacheService.cancelDownload(audioitem3.uri);
            }
            break;

        // Deletes the item's cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
            if(playlist != null)
            {
                AudioItem audioitem4 = playlist.getItem(i);
                if(audioitem4 != null)
                    if(cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioitem4.uri);
                    } else
                    {
                        Intent intent5 = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioitem4.uri);
                        startService(intent5);
                    }
            }
            break;

        // Track info starts by showing progress dialog 3; onPrepareDialog then launches the fetch
        // for pendingTrackInfoItem.
        case 6:
            if(playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if(audioitem5 != null)
                {
                    pendingTrackInfoItem = audioitem5;
                    showDialog(3);
                }
            }
            break;

        // Pause and stop act only when the service holds this list and the index is its current
        // one.
        case 16:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent6 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent6);
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent7 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent7);
            }
            break;

        // Restarts the current track from 0 when this list is playing it, and resets the item's
        // stored cache progress; for other rows only the progress is reset. The list redraws only
        // if something was reset.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean progressReset = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                        cacheService.setItemProgress(playlist.getUriAt(i), 0);
                    progressReset = true;
                } else
                if(cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUriAt(i), 0);
                    progressReset = true;
                }
                if(progressReset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Both groups simply play the row.
        case 14:
        case 15:
            playTrackAt(i);
            break;
        }
        return true;
    }

    /**
     * Records the pending pair and explains why write-settings access is needed; onActivityResult
     * resumes from the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE: 
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE: 
                    // Opens the write-settings page for this package; the result returns to
                    // onActivityResult with code 50.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:id.pritafen.lagubetawioffline"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    /**
     * An empty result array, as after an interrupted request, counts as denial. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForItem(pendingItemIndex, 1);
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForItem(pendingItemIndex, 2);
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneForItem(pendingItemIndex, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched. Dialog 2 shows the
     * track-info view. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        default:
            dialog = super.onCreateDialog(i);
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Only a running fetch is cancelled. removeDialog discards the dialog, so the
                    // next request builds a fresh one.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;

        // Dismissing by OK or by cancel clears showingTrackInfo, so the dialog is not restored
        // after recreation.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section is filled from the stored trackInfo strings, and a section is
     * hidden with its heading and rule when its text is empty. For dialog 3, the fetch for
     * pendingTrackInfoItem is launched.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View view3 = trackInfoView.findViewById(R.id.artist_heading);
                View view4 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view3 != null)
                        view3.setVisibility(View.GONE);
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view5 = trackInfoView.findViewById(R.id.album_heading);
                View view6 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if(textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(view6 != null)
                        view6.setVisibility(View.GONE);
                    if(textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view7 = trackInfoView.findViewById(R.id.year_heading);
                View view8 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view9 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view10 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view9 != null)
                        view9.setVisibility(View.VISIBLE);
                    if(view10 != null)
                        view10.setVisibility(View.VISIBLE);
                    if(textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view9 != null)
                        view9.setVisibility(View.GONE);
                    if(view10 != null)
                        view10.setVisibility(View.GONE);
                    if(textview4 != null)
                        textview4.setVisibility(View.GONE);
                }
                View view11 = trackInfoView.findViewById(R.id.description_heading);
                View view12 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view11 != null)
                        view11.setVisibility(View.VISIBLE);
                    if(view12 != null)
                        view12.setVisibility(View.VISIBLE);
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        // The scroll restore is posted, so it runs after the text change has been
                        // laid out.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                            scroll.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else
                {
                    if(view11 != null)
                        view11.setVisibility(View.GONE);
                    if(view12 != null)
                        view12.setVisibility(View.GONE);
                    if(textview5 != null)
                        textview5.setVisibility(View.GONE);
                }
            }
        } else
        if(i == 3)
        {
            // Live streams use the stream info fetcher unless the same address failed last time.
            // Bundled files go to the asset loader, and others to the metadata fetcher. Each path
            // removes dialog 3 and, when info is shown, opens dialog 2.
            final AudioItem audioitem = pendingTrackInfoItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    // Streams are only queried again if their address did not fail last time.
                    if(isNewFailedUrl(audioitem.uri))
                    {
                        pendingTrackInfoItem = audioitem;
                        StreamInfoFetcher.TrackListener streamCallback = new StreamInfoFetcher.TrackListener() {

                            @Override
                            public final void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(audioitem, info);
                            }

                            @Override
                            public final void onError(String message, int code)
                            {
                                // The failed address is remembered, so opening info again for it
                                // shows the plain details at once.
                                lastFailedUrl = audioitem.uri;
                                showTrackInfo(audioitem, StreamInfo.empty());
                            }
                        };
                        StreamInfoFetcher fetcher = new StreamInfoFetcher(streamCallback);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[] { audioitem.uri });
                        return;
                    }
                    showTrackInfo(audioitem, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = audioitem;
                TrackInfoCallback metadataCallback = new TrackInfoCallback() {

                    @Override
                    public final void onTrackInfo(final TrackInfo metadata)
                    {
                        // The callback clears the pending state immediately and does the dialog
                        // work through the UI handler.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(uiHandler != null)
                            uiHandler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // Without metadata, the playlist title is kept and artist,
                                    // album and year stay empty. A metadata title replaces the
                                    // playlist title only when it is non-empty.
                                    trackInfoTitle = audioitem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    if(metadata != null)
                                    {
                                        String title = metadata.getTitle();
                                        if(title != null && title.length() > 0)
                                            trackInfoTitle = title;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                    }
                };
                if(audioitem.isAsset())
                {
                    AssetInfoLoader loader = new AssetInfoLoader(metadataCallback);
                    trackInfoTask = loader;
                    try
                    {
                        String fileName = audioitem.uri;
                        // Bundled files live under the playlist folder inside the assets; a null
                        // or empty folder means the asset root. For example, folder tracks and uri
                        // a.mp3 open tracks/a.mp3.
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // An asset that cannot be opened ends the flow with an error toast and no
                        // info dialog.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(uiHandler != null)
                            uiHandler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    Toast.makeText(Radio252839.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            });
                        return;
                    }
                }
                MetadataFetcher fetcher = new MetadataFetcher(metadataCallback);
                trackInfoTask = fetcher;
                fetcher.execute(new String[] { audioitem.uri });
                return;
            }
            // With no pending item, as after a cancel, only the progress dialog is removed.
            if(uiHandler != null)
                uiHandler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    /**
     * True when url is non-null and differs from the last failed address; a null lastFailedUrl
     * counts as different. A null url gives false, so a stream without an address skips the fetch.
     */
    private boolean isNewFailedUrl(String url)
    {
        if(url != null)
        {
            boolean flag = url.equals(lastFailedUrl);
            boolean flag1 = false;
            if(!flag)
                flag1 = true;
            return flag1;
        } else
        {
            return false;
        }
    }

    /**
     * Called from the stream fetch callbacks. It clears the pending state at once and posts the
     * dialog swap to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }

            });
        }
    }

    // Hooks of the track-info helpers Radio252839TrackInfoCallback and Radio252839TrackInfoRunnable:
    // forget the finished fetch (as the inline flows do), open the next info dialog at the top, and
    // have showDialog(2) build it afresh.
    static void clearTrackInfo(Radio252839 radio)
    {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoViews(Radio252839 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Radio252839 radio)
    {
        radio.removeDialog(2);
    }

    /**
     * StreamInfo.empty() is detected by identity. When info is available, the song title follows
     * the station's title after a blank line and the status lines are listed in the shoutcast field.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcastText;
        if(info != null && info != StreamInfo.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            // For example, a station titled Radio X playing song Y gives "Radio X", two line
            // separators, then "Y". An empty song title keeps the station title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, then bitrate, each formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Each case reports whether it consumed the item, and unconsumed items go to the base class.
     * The shuffle items act and still report false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        // This screen has no jump to the current track; the item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position, then rebuilds the playlist from the resources through the
        // manager.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            handled = true;
            break;

        // The repeat items need a playlist; without one they fall through to the base class.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Prefers the service's now-playing text, unless it is the no-track string, with a
        // streamable uri appended. Without a service track it uses the list's current item through
        // nowPlayingText. Failing both, it uses listening_to with the app label.
        case R.id.share:
        {
            String s = "";
            if(audioService != null && audioService.hasTrack())
            {
                String s2 = audioService.getNowPlayingText();
                if(s2 != null && s2.length() > 0 && !s2.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, new Object[] {
                        s2
                    });
                AudioItem audioitem2 = audioService.getCurrentItem();
                if(audioitem2 != null && audioitem2.isStreamable())
                {
                    if(s.length() > 0)
                        s = (new StringBuilder(String.valueOf(s))).append(" ").toString();
                    s = (new StringBuilder(String.valueOf(s))).append(audioitem2.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                s = nowPlayingText(playlist.getCurrentItem());
            String s1;
            if(s.length() == 0)
                s1 = getString(R.string.listening_to, new Object[] {
                    AppInfo.getLabel(this, defaultThemeId)
                });
            else
                s1 = s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s1);
            startActivity(intent);
            handled = true;
            break;
        }

        // Shuffle changes here show no toast, since no message is passed.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;

        // Stop is reported as handled even when no service is known.
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returning to an expandable screen re-reads the manager's status. EXPANDED rebuilds the list,
     * SAVED reloads the file with a day's age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Radio252839_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Saves the track-info dialog contents, the pending fetch item, the refresh flags and the
     * title, so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Binds to AudioService at most once per start, registers the three local receivers, then
     * refreshes from the service if one is already known. onStop reverses each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getSourceMode(this);
        // The bind is skipped when playTrackAt or an earlier call already requested one.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("id.pritafen.lagubetawioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop nulls the
        // fields again.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
            intentfilter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("id.pritafen.lagubetawioffline.Radio252839.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable list, cancels the cache task, releases the binding and receivers, and
     * drops view references that are looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding, since an expansion saves its own
        // result.
        if(playlistExpandable && !Radio252839_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested alone is enough to unbind, which covers a bind that has not connected yet.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes the next updateNowPlaying rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

}
