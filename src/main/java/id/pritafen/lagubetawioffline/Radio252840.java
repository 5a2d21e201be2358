/*
 * Lists the tracks of one playlist and drives their playback through a bound AudioService, using
 * direct calls and start intents to control it and its local broadcasts to update the title,
 * elapsed time, seek bar and play or pause buttons. The playlist is built straight from
 * string-array resources, or, when those resources are expandable, from a playlist manager service
 * that loads, expands and saves it as a JSON file and reports each result by broadcast. Binding
 * and all receivers are set up in onStart and released in onStop, so code that needs the service
 * must cope with a null audioService. A per-track context menu leads to ringtone setting, sharing,
 * caching and a track-info dialog. The ringtone actions pass through WRITE_SETTINGS and storage
 * permission steps, which carry their request between callbacks in pendingRequestCode and
 * pendingRequestIndex.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the transport and mode buttons and as both adapter listeners, so
 * a row tap plays that index and a long press builds that row's context menu with the track index
 * as each item's id.
 */
public class Radio252840 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * consults it, asking whether the "material" theme applies.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Holds the swatch colour from onToolbarSwatchReady, which paints the music controls with it;
     * it is left alone when the swatch arrives as -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and compared with the no_track string to decide whether a Stopped or
     * text-changed broadcast blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy; it is null
     * before the first connection, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service binding the same way serviceBound tracks the audio service.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions of the context menu fall back to start intents aimed at
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once per dialog instance in onCreateDialog(2), filled in onPrepareDialog(2) and
     * read in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; it is saved across recreation and reapplied by a
     * posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the info dialog's contents so that a recreated activity can
     * rebuild the dialog from the saved bundle without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is restored from
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * still in use.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch task in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared as soon as a result is shown.
     */
    TrackInfoLoader infoTask;
    /**
     * Declared volatile, so a write on one thread is seen by reads on another; isNewFailedUrl
     * compares each stream URL against it before starting a stream-info fetch.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from expandable resources; it decides whether onRestart reloads
     * or re-expands the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Armed only on a fresh launch that did not come from a notification, and consumed once, by
     * onServiceConnected or refreshList, whichever first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when the activity hands over state for a configuration change and false again in
     * onPause.
     */
    private boolean resumingFromConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only while needRefresh holds; start and stop of the refresh
     * animation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh animation once the action item exists"; it is set when an animation
     * is asked for before the menu is built and acted on in onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item, which it does only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog (id 2) should be showing; both of its dismiss paths clear it, and
     * it is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheHelper;
    /**
     * The view fields below are looked up lazily and reset to null when a fresh lookup is wanted,
     * as onStop does for trackTitleView and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is filled from AppInfo.getLabelResId in onCreate; the share actions use it
     * to name the app when there is no track text.
     */
    int themeId = -1;
    /**
     * The pending request code and track index carry a ringtone request across the settings
     * screen, the rationale dialog and the permission result; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerSourceMode sourceMode = PlayerSourceMode.STREAM;
    /**
     * One Toast is created on first use and then reused, so each later message replaces the text
     * of the same toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * The initial colour is replaced by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch accent.
     */
    private int colorAccent = -536870913;
    private int colorSecondary = -536870913;
    /**
     * serviceBound becomes true on connection; bindingStarted becomes true as soon as a bind is
     * asked for, which stops onStart from binding a second time while the first is pending.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the matching actions
     * in onContextItemSelected, so a menu entry and its action always agree.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; fetch callbacks
     * use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * precedence over autoPlayOnStart and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Once connected, reconciles the activity's playlist with the service's own and then honours
     * any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder wraps a reference to the service; the null checks that follow cover the
            // case where it yields nothing.
            Radio252840.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio252840.this.serviceBound = true;
            // The controls are brought in line with the service before the playlists are
            // reconciled, so a track that is already playing shows at once.
            Radio252840.this.updatePlayerState();
            // A paused service on this screen's playlist resumes the blinking time display the
            // Paused broadcast would otherwise start.
            if (Radio252840.this.audioService != null && Radio252840.this.isOurPlaylistActive()
                    && Radio252840.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio252840.this.blinkHelper != null) {
                    Radio252840.this.blinkHelper.start();
                }
            }
            if (Radio252840.this.playlist != null && Radio252840.this.audioService != null) {
                final Playlist servicePlaylist = Radio252840.this.audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it is the same playlist; a
                // different one is left playing untouched. A missing or empty service playlist is
                // replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio252840.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of our playlist.
                        Radio252840.this.playlist = servicePlaylist;
                        // Every hand-over of this screen's playlist to the service in this class
                        // sets playerType to 3 and turns auto-start off together.
                        Radio252840.this.audioService.playerType = 3;
                        Radio252840.this.audioService.setAutoStart(false);
                        final AudioListAdapter adapter = (AudioListAdapter) Radio252840.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio252840.this.audioService.setPlaylist(Radio252840.this.playlist);
                    Radio252840.this.audioService.playerType = 3;
                    Radio252840.this.audioService.setAutoStart(false);
                }
                // A pending request is honoured only once a playlist exists. If the playlist has
                // not loaded yet, the flags stay set and refreshList acts on them later. A playlist
                // the service already plays, or holds paused, is not restarted.
                final boolean samePlaylist = Radio252840.this.playlist.isSamePlaylist(Radio252840.this.audioService.getPlaylist());
                // For example, a service paused on another playlist gives samePlaylist false, so
                // startable is true and the request plays; a service paused on this playlist gives
                // both false and nothing restarts.
                final boolean startable = Radio252840.this.audioService.isStopped() || !samePlaylist;
                // The explicit track request wins; the return skips the play-from-start branch,
                // and both requests are cleared whether or not anything played.
                if (Radio252840.this.autoPlayTrack >= 0) {
                    if (startable) Radio252840.this.playTrack(Radio252840.this.autoPlayTrack);
                    Radio252840.this.autoPlayTrack = -1;
                    Radio252840.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio252840.this.autoPlayOnStart) {
                    if (startable) Radio252840.this.playTrack(0);
                    Radio252840.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Radio252840.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Binding the cache service selects the shared cache file first and then merges this
            // screen's own file, in that order.
            Radio252840.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio252840.this.cacheBound = true;
            Radio252840.this.audioCacheService.switchCacheFile("audio_cache.dat");
            Radio252840.this.audioCacheService.mergeCacheFile("Radio252840_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio252840.this.cacheBound = false;
            // Dropping the helper here means it is rebuilt rather than reused after the cache
            // service goes away.
            Radio252840.this.cacheHelper = null;
        }
    };
    // Toggles the visibility of the current time to make it blink.
    private PeriodicBlinker blinkHelper = new PeriodicBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio252840.this.currentTimeView != null) {
                // Applying blinkVisible and then flipping it alternates VISIBLE and INVISIBLE on
                // successive ticks; nothing happens until the time view has been found.
                if (Radio252840.this.blinkVisible) {
                    Radio252840.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio252840.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio252840.this.blinkVisible = !Radio252840.this.blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every second only while the service reports playing, so the chain ends by
     * itself on pause or stop; it shows the elapsed time and moves the seek bar when there is one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio252840.this.audioService == null) {
                return;
            }
            if (Radio252840.this.seekBar != null) {
                int seekPosition = Radio252840.this.audioService.getPosition();
                // A position of -1 means the service has none, so the time reads "0:00" instead of
                // a formatted value.
                if (seekPosition != -1){
                    Radio252840.this.seekBar.setProgress(seekPosition);
                    Radio252840.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }else{
                    Radio252840.this.seekBar.setProgress(seekPosition);
                    Radio252840.this.setCurrentTime("0:00");
                }
                // Update progress again if we are still playing
                if (Radio252840.this.audioService.isPlaying()) {
                    Radio252840.this.seekBar.postDelayed(Radio252840.this.progressUpdater, 1000L);
                }
            }else{
                int seekPosition = Radio252840.this.audioService.getPosition();
                if (seekPosition != -1){
                    Radio252840.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }else{
                    Radio252840.this.setCurrentTime("0:00");
                }
                // Update progress again if we are still playing
                if (Radio252840.this.audioService.isPlaying()) {
                    Radio252840.this.currentTimeView.postDelayed(Radio252840.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Builds the share or now-playing line for one item and wraps it in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Present fields join in the order artist, album, year, separated by ", " inside
                // parentheses; for example title "Song", artist "Ann", year "1999" and no album
                // gives "Song (Ann, 1999)". With none present the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    name = trackTitle + " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                else {
                    name = trackTitle;
                }
                // Streamable items also get their URI after a space, so a shared stream can be
                // opened from the text.
                if (audioItem.isStreamable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            }
            else {
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, name);
    }
    
    /**
     * Reached once WRITE_SETTINGS is available. The request is stored before any dialog, because
     * the rationale dialog and onRequestPermissionsResult read it back later; requestCode is also
     * the context menu group that asked.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // A result other than 0, PERMISSION_GRANTED, means storage access must be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Dialog buttons arrive as -1 for positive and -2 for negative; only the
                        // positive one goes on to the system permission prompt, every other
                        // outcome drops the request.
                        switch (which) {
                            case -2: {
                                Radio252840.this.pendingRequestCode = -1;
                                Radio252840.this.pendingRequestIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio252840.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio252840.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio252840.this.pendingRequestCode = -1;
                                Radio252840.this.pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio252840.this.pendingRequestCode = -1;
                        Radio252840.this.pendingRequestIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // With storage already granted the request runs at once. Request codes map to ringtone
            // types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm), the same
            // mapping onRequestPermissionsResult uses.
            switch (requestCode) {
            	case 1:
            		this.setRingtone(trackIndex, 1);
                    break;
            	case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                	this.setRingtone(trackIndex, 4);
                	break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * either 0 or 86400000, one day in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.action.LOAD", null, this, Radio252840_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252840_playlist.json");
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Can be called from fetch callbacks off the main thread, so the fetch state is cleared at
     * once but all dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
            	@Override
                public void run() {
                    Radio252840.this.removeDialog(3);
                    String shoutcastText;
                    // StreamInfo.empty() is compared by identity, so only that exact instance, or
                    // null, counts as having no stream details.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Radio252840.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    else {
                        final String lineBreak = System.getProperty("line.separator");
                        // When the stream reports a song title it follows the item title after two
                        // line breaks, for example "Radio One", blank line, "Some Song"; otherwise
                        // the item title is used alone.
                        Radio252840.this.trackInfoTitle = ((streamInfo.getSongTitle().length() > 0) ? (item.title + lineBreak + lineBreak + streamInfo.getSongTitle()) : item.title);
                        // Builds five lines: online or offline status by whether online is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastText = Radio252840.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + Radio252840.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineBreak + Radio252840.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineBreak + Radio252840.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineBreak + Radio252840.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    Radio252840.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for stream info.
                    Radio252840.this.trackInfoArtist = "";
                    Radio252840.this.trackInfoAlbum = "";
                    Radio252840.this.trackInfoYear = "";
                    Radio252840.this.trackInfoDescription = item.description;
                    Radio252840.this.trackInfoScrollY = 0;
                    Radio252840.this.showingTrackInfo = true;
                    // Progress dialog 3 is removed before info dialog 2 is shown, so the two never
                    // appear together.
                    Radio252840.this.showDialog(2);
                }
            });
        }
    }
    
    // Hooks of the track-info helpers Radio252840TrackInfoCallback and Radio252840TrackInfoRunnable:
    // forget the finished fetch (as the inline flows do), open the next info dialog at the top, and
    // have showDialog(2) build it afresh.
    void clearPendingInfoFetch() {
        this.infoTask = null;
        this.pendingTrackItem = null;
    }
    
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }
    
    void discardTrackInfoDialog() {
        this.removeDialog(2);
    }
    
    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist, which may
     * be another object, then persists it under "PLAYLIST_MODE" with a synchronous commit. A null
     * or empty message shows no toast, which the options menu relies on.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.mode = playlistMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.mode = playlistMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * The service gets the mode through its own setter, the local playlist through its field, and
     * the choice is saved under "REPEAT_MODE", which the repeat button reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OK and Cancel share one click listener that tells them apart by the button code; dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only while this activity's own playlist plays. Exactly one of play and
        // pause is visible, the other is GONE.
        final boolean showPause = playing && this.isOurPlaylistActive();
        if (this.playButton == null) {
            // The buttons are found once and cached; a layout without them leaves both views null
            // and the method does nothing.
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isNewFailedUrl(final String url) {
        // True only for a non-null URL that differs from the stored lastFailedUrl.
        return url != null && !url.equals(this.lastFailedUrl);
    }
    
    /**
     * False when the cache service is not bound or the name is empty; otherwise the file path
     * comes from the cache service and is checked on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }
    
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Setting a ringtone needs the "WRITE_SETTINGS" permission.
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // The positive button leaves for the system WRITE_SETTINGS screen; the request stays
        // pending and onActivityResult picks it up under request code 50.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio252840.this.pendingRequestCode = -1;
                        Radio252840.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:id.pritafen.lagubetawioffline"));
                        Radio252840.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio252840.this.pendingRequestCode = -1;
                        Radio252840.this.pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Radio252840.this.pendingRequestCode = -1;
                Radio252840.this.pendingRequestIndex = -1;
            }
        });
    }
    
    /**
     * Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A color of -1 means no accent is supplied, so one is derived from the toolbar theme; if that
     * theme does not resolve, the previous accent stays.
     */
    private void applyThemeColor(final int color) {
        if (color == -1) {
            // Fall back to the text color of the toolbar theme.
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.colorAccent = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.colorAccent = color;
        }
        // The secondary colour starts equal to the accent and is replaced by the themed secondary
        // text colour when the toolbar theme resolves.
        this.colorSecondary = this.colorAccent;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.colorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.colorAccent);
        }

        final ImageView playImage = this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN tints the icon shapes with the accent while keeping their transparency.
            playImage.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.colorAccent);
        }
        final TextView timeText = this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.colorAccent);
        }
        final ImageView stopImage = this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.colorAccent, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Before API 23 there is no such runtime check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if we have the "WRITE_SETTINGS" permission.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Validates in order: external storage mounted, a playlist, a valid index, an item, not a live
     * stream, and a phone present for ringtone type 1. Each failure shows its own toast and only a
     * request passing every check reaches SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtone type 1 is refused on devices without telephony; notification and
                    // alarm sounds are allowed.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start a service to set the ringtone.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item so the service can resolve the
                    // item's file.
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * The index is stored in the local playlist even if nothing can play yet, so the row selection
     * still moves.
     */
    private void playTrack(final int trackIndex) {
        // Use the selected index as the track index for the playlist.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        // The item is read through the adapter, so an index outside its data yields no item and
        // nothing is sent to the service.
        final AudioItem selectedItem = (audioListAdapter != null) ? (AudioItem)audioListAdapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            // Update the audio service playlist with our local reference.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the following updatePlayerState look it up
            // again and refresh the now-playing title, which it does only while that field is
            // null.
            this.trackTitleView = null;
            // If the service is not bound, this binds it. BIND_AUTO_CREATE creates it if
            // needed, and onServiceConnected updates the UI.
            if (!this.serviceBound) {
                this.bindingStarted = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerState();
            }
        }
    }
    
    /**
     * The text is stored before the view lookup, so it survives in statusText and the saved state
     * even when the view is absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display names; any other value throws, and
     * every caller here passes only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The expander built here carries the same name, id and modes as the one
     * onCreate uses, handed over through setLastPlaylist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio252840_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio252840/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio252840_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252840_track_files);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252840_track_titles);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252840_track_descriptions);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252840_track_types);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252840_playlist.json");
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast
        // with status ERROR_EXPANDING.
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, restores the saved
     * scroll position, then settles any pending auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio252840));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Handle a pending auto-play request.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // Only start the track if the service is idle.
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Unlike onServiceConnected, a service playing another playlist is not interrupted
                // here; for example, a service playing another playlist gives false and nothing
                // starts, while a stopped service plays the request.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayOnStart) {
                // Only start the track if the service is idle.
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist, so a request made before the
            // service connects waits for onServiceConnected.
            this.autoPlayOnStart = false;
        }
    }
    
    /**
     * A preferences file with a fixed name rather than getPreferences, so the mode keys stored
     * here are not tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", 0);
    }
    
    private Playlist.PlaylistMode getPlaybackMode() {
        // The saved mode comes first, as on the audio screens; a missing key reads as SEQUENTIAL.
        Playlist.PlaylistMode mode = Playlist.PlaylistMode.valueOf(
                this.getPrefs().getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.mode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Reads the per-activity "listIndex" written by saveListPosition; with nothing saved the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example during a fling or with an empty list,
            // so 0 is stored instead.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The player state and current index are saved alongside the scroll
                        // position whenever a playlist exists.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The gate for nearly every service interaction: the service's playlist must be the same
     * playlist as this screen's.
     */
    private boolean isOurPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony manager counts as having a phone; only phone type 0,
        // PHONE_TYPE_NONE, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the menu item present the spinner view is installed at once and nothing stays pending;
     * without it, refreshAnimating stays true so onCreateOptionsMenu starts the animation once the
     * item exists.
     */
    private void startRefreshAnimation() {
        boolean refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            refreshAnimating = false;
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.refreshAnimating = refreshAnimating;
    }
    
    /**
     * Clears any pending start as well as the visible spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Does nothing unless the service holds this screen's playlist. The title is set only when
     * trackTitleView is null, which is why callers null that field to force a refresh.
     */
    private void updatePlayerState() {
        if (this.audioService != null && this.isOurPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.setCurrentTime("0:00");
                }
                // A progress chain starts only while playing; each call posts another
                // progressUpdater run.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * The manager receives the playlist through its static setLastPlaylist before the SAVE action
     * starts; the PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.action.SAVE", null, this, Radio252840_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252840_playlist.json");
        Radio252840_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }
    
    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service still holds the exact old local instance, its index is kept as
                // it is; otherwise the service playlist must be the same playlist as the new one,
                // or the service is left untouched.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is looked up in the new playlist, first as an item and
                    // then by URI. For example, a track moved from index 3 to 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so it reports the same
                // state after the hand-over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    @Override
    public void onTrackSelected(final int trackIndex) {
        // Negative indices, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
    }
    
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        // Each entry's item id is the track index and its group id selects the action that
        // onContextItemSelected runs; an invalid index builds no menu.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The info entry appears only when the item exists; the header then shows its title.
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, matching the check in setRingtone.
        if (this.ringtoneAllowed && this.hasPhoneService()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio252840_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the checker finds the "material" theme.
        return Radio252840.parentChecker.hasTheme(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Check if the request code is handled in this activity.
        switch (requestCode) {
            // Returns from the system WRITE_SETTINGS screen. If the permission now holds, the
            // stored request continues into the storage permission step; otherwise it is dropped.
            // Other codes go straight to the superclass.
            case 50: {
                // For Android 6+ you need permission to WRITE_SETTINGS in order
                // to modify a ringtone. You are redirected to the Android Settings app to grant this.
                if (this.canWriteSettings()) {
                    // Continue with the pending request, if any.
                    if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                        this.handleStoragePermission(this.pendingRequestCode, this.pendingRequestIndex);
                    }
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes the transport and mode buttons; play, pause and stop act through start intents to the
     * service, so they do nothing before the first connection.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            // Update the audio service playlist with our local reference.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
            this.startService(intent);
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise they just move the local index and redraw the list so the selection
            // follows.
            if (this.isOurPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isOurPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles against the saved mode: SEQUENTIAL turns into SHUFFLE, anything else
            // back to SEQUENTIAL.
            if (this.getPlaybackMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The saved mode is the current one; a missing key reads as OFF.
            final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(
                    this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new state
            // each time.
            switch (repeat) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * The item id is the track index and the group id the action; an id of -1 carries no track and
     * goes to the superclass. Every group handled here returns true, even when its checks stop it
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // The three sound groups first need WRITE_SETTINGS; with it they go straight to the
            // storage step, without it they first visit the system settings screen.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.getNowPlayingText(item);
                            String shareText = nowPlayingText;
                            // Falls back to a line naming the app when there is no track text.
                            if (nowPlayingText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Opening progress dialog 3 is what starts the fetch, because onPrepareDialog(3) reads
            // pendingTrackItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    // Stop acts only when the chosen row is the current track of the playlist the
                    // service is playing.
                    final boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The labelled block lets the case without a cache service leave early with
                    // changed still false, so no redraw happens.
                    resetProgress: {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            // For the current track the player also seeks back to the start
                            // besides the stored progress being reset.
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUriAt(itemId), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (this.audioCacheService == null) {
                                break resetProgress;
                            }
                            this.audioCacheService.setItemProgress(this.playlist.getUriAt(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Request a song to start downloading in the background
                        if (this.audioCacheService != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent without auto-play starts it.
                            this.audioCacheService.queueDownload(item.uri);
                            break;
                        }
                        final Intent intent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", item.uri);
                        intent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // whose intents differ only in extras would otherwise be the same one and
                        // share their extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("id.pritafen.lagubetawioffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_MANAGER_PREFIX", Radio252840_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads this screen's
                        // saved playlist, alongside the playlist id and manager prefix.
                        final Intent loadIntent = Radio252840_PlaylistManager.newLoadIntent(this, "Radio252840_playlist.json");
                        playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Download the song and play it when ready
                            if (this.audioCacheService != null) {
                                // The download runs in the background and fires the play
                                // PendingIntent when it finishes.
                                this.audioCacheService.downloadAudio(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            break;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                // Pause acts only on the current track of the playlist the service is playing.
                final boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                if (!isCurrentTrack) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            this.audioCacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Inflates the controls, wires the buttons and list, restores saved state, decides auto-play,
     * then either builds the playlist directly from resources or leaves it to the playlist
     * manager, whose broadcast later calls refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio252840_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout root already has.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // The RecyclerView is required: the calls that follow assume the layout has R.id.recycler.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getLabelResId(this);
        }
        boolean reopenTrackInfo = false;
        // A dialog that was showing or still fetching reopens after recreation; either one forces
        // a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            reopenTrackInfo = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                reopenTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean armAutoPlay = false;
        // Auto-play is armed only on a first creation that did not come from a notification, so
        // rotation and returning from a notification never restart playback.
        if (savedInstanceState == null && !fromNotification) {
            armAutoPlay = true;
        }
        this.autoPlayOnStart = armAutoPlay;
        // When the manager is already loading, its broadcast will deliver the playlist, so only
        // the flags and the refresh animation are set up here.
        if (!Radio252840_PlaylistManager.isLoading(this)) {
            // Check whether the playlist resources need expanding.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252840_track_types, R.array.Radio252840_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // This will call refreshList when finished.
                this.loadPlaylist((this.showingTrackInfo || reopenTrackInfo) ? 0L : 86400000L);
            }
            else {
                // Create a playlist from the resources and show it.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio252840/radio_playlist_4";
                final Playlist.PlaylistExpander withTracks = expander.withTrackResources(this, R.array.Radio252840_track_files, R.array.Radio252840_track_titles, R.array.Radio252840_track_descriptions, R.array.Radio252840_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.mode = this.getPlaybackMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // needRefresh and playlistExpandable are recomputed only on a fresh start; after
                // recreation their saved values stand.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio252840_track_types, R.array.Radio252840_track_files);
            }
            if (Radio252840_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                	@Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both the OK button and a cancel clear showingTrackInfo, so the dialog is
                        // not reopened after recreation.
                        Radio252840.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio252840.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the dialog, but only
                // when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                	@Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Radio252840.this.infoTask != null) {
                            Radio252840.this.infoTask.cancel(true);
                            Radio252840.this.infoTask = null;
                            Radio252840.this.pendingTrackItem = null;
                            Radio252840.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to show as an action always (value 2) and given its icon; without
        // shareOptionVisible it is removed.
        if (this.shareOptionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a start that was pending before
        // the menu existed runs now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The fetch task is cancelled and the service reference dropped so no later callback touches a
     * destroyed activity through them.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen only reports that it has no current track to go to.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion so refreshList can restore it once
                // the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items count as handled only when a playlist exists; without one they
                // pass on to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareData = "";
                // With a track in the service, shares its now-playing text unless it is the
                // no_track placeholder, plus the stream URI for streamable items; otherwise shares
                // the local current item, and with neither names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareData = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStreamable()) {
                        if (shareData.length() > 0) {
                            shareData += " ";
                        }
                        shareData += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareData = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = shareData.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeId)) : shareData;
                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items return false after applying the mode, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is reported handled even when there is no service to stop.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saving here keeps the list position for restoreListPosition even if the activity is killed
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.resumingFromConfig = false;
    }
    
    /**
     * Runs on every showDialog call. For dialog 2 it fills the info view from the trackInfo
     * fields; for dialog 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info view is filled only while showingTrackInfo holds and the view has been
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title text instead.
                textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            // Every section with an empty value is set GONE along with its heading and
            // divider, so no bare headings appear.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would clamp to the old content height.
                        scrollView.post(new Runnable() {
                        	@Override
                            public void run() {
                                scrollView.scrollTo(0, Radio252840.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams are queried for stream details, but only when their URL differs
                // from lastFailedUrl.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewFailedUrl(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoFetcher.TrackListener streamListener = new StreamInfoFetcher.TrackListener() {
                        	@Override
                            public void onStreamInfo(final StreamInfo streamInfo) {
                                // A null StreamInfo is a failed fetch: the progress dialog goes
                                // and an error toast shows, both on the main thread.
                                if (streamInfo == null) {
                                    Radio252840.this.pendingTrackItem = null;
                                    if (Radio252840.this.handler != null) {
                                        Radio252840.this.handler.post(new Runnable() {
                                        	@Override
                                            public void run() {
                                                Radio252840.this.removeDialog(3);
                                                Toast.makeText(Radio252840.this, R.string.error_metadata_retriever_failed, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                                else {
                                    Radio252840.this.showTrackInfo(pendingTrackItem, streamInfo);
                                }
                            }
                            
                            @Override
                            public void onTrackInfoNotSupported() {
                                Radio252840.this.pendingTrackItem = null;
                                if (Radio252840.this.handler != null) {
                                    Radio252840.this.handler.post(new Runnable() {
                                    	@Override
                                        public void run() {
                                            Radio252840.this.removeDialog(3);
                                            Toast.makeText(Radio252840.this, R.string.error_metadata_not_supported, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            
                            @Override
                            public void onTrackInfoUnreachable() {
                                Radio252840.this.pendingTrackItem = null;
                                if (Radio252840.this.handler != null) {
                                    Radio252840.this.handler.post(new Runnable() {
                                    	@Override
                                        public void run() {
                                            Radio252840.this.removeDialog(3);
                                            Toast.makeText(Radio252840.this, R.string.error_metadata_unreachable, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        (this.infoTask = new StreamInfoFetcher(streamListener)).execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    // When isNewFailedUrl is false for this stream, the info dialog opens at once
                    // with no stream details.
                    this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                // Every failure path clears pendingTrackItem and posts removal of the progress
                // dialog with a toast; a non-null result opens the info dialog with the item's
                // title and description only.
                final TrackInfoCallback infoCallback = new TrackInfoCallback() {
                	@Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        if (trackInfo == null) {
                            Radio252840.this.pendingTrackItem = null;
                            if (Radio252840.this.handler != null) {
                                Radio252840.this.handler.post(new Runnable() {
                                	@Override
                                    public void run() {
                                        Radio252840.this.removeDialog(3);
                                        Toast.makeText(Radio252840.this, R.string.error_metadata_retriever_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        else {
                            Radio252840.this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    }
                    
                    @Override
                    public void onTrackInfoNotSupported() {
                        Radio252840.this.pendingTrackItem = null;
                        if (Radio252840.this.handler != null) {
                            Radio252840.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio252840.this.removeDialog(3);
                                    Toast.makeText(Radio252840.this, R.string.error_metadata_not_supported, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    
                    @Override
                    public void onTrackInfoUnreachable() {
                        Radio252840.this.pendingTrackItem = null;
                        if (Radio252840.this.handler != null) {
                            Radio252840.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio252840.this.removeDialog(3);
                                    Toast.makeText(Radio252840.this, R.string.error_metadata_unreachable, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // We use the AssetInfoLoader to load the metadata from the local asset file.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(infoCallback);
                    this.infoTask = assetInfoLoader;
                    try {
                        final String fileName = pendingTrackItem.uri;
                        final String folder = this.playlist.folder;
                        // Assets are opened under the playlist folder when it has one, for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder the
                        // uri is the asset path.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio252840.this.removeDialog(3);
                                    Toast.makeText(Radio252840.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                (this.infoTask = new MetadataFetcher(infoCallback)).execute(new String[] { pendingTrackItem.uri });
                return;
            }
            // Reached when no item is pending, for example a dialog 3 restored without one; the
            // dialog is removed with an error toast.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio252840.this.removeDialog(3);
                        Toast.makeText(Radio252840.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 are the ringtone requests from handleStoragePermission; a first result of 0,
     * PERMISSION_GRANTED, runs the stored track with its type. Whatever the outcome, the pending
     * request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    	switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }
    
    /**
     * For an expandable playlist, an EXPANDED saved status expands again and a SAVED status
     * reloads with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            // Expand or reload the playlist depending on its saved status.
            final PlaylistStatus status = Radio252840_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the last
        // known value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The source mode is read again on every start, so a change made on another screen applies
        // on return.
        this.sourceMode = PodcastPreferences.getSourceMode(this);
        // The START intent binds the service with auto-create; bindingStarted prevents a second
        // bind while this one is pending.
        if (!this.serviceBound && !this.bindingStarted) {
            this.bindingStarted = true;
            final Intent intent = new Intent("id.pritafen.lagubetawioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // so the next onStart registers a fresh one.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date if the service is already bound from before.
        this.updatePlayerState();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio252840_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again. A bind still pending is
        // released too.
        if (this.serviceBound || this.bindingStarted) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views forces fresh lookups, which also makes updatePlayerState reset
        // the title on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * Paints the controls with the swatch colour when one is given and passes the accent to
     * applyThemeColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int colorAccent) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(colorAccent);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Ignores every broadcast unless the service plays this screen's playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio252840.this.isOurPlaylistActive()) {
                return;
            }
            if ("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing sets the title, shows pause, stops blinking and zeroes the time
                    // and seek bar.
                    case Preparing: {
                        if (Radio252840.this.audioService != null) {
                            Radio252840.this.setTrackTitle(Radio252840.this.audioService.getNowPlayingText());
                        }
                        Radio252840.this.updatePlayPauseButtons(true);
                        if (Radio252840.this.blinkHelper != null && Radio252840.this.currentTimeView != null) {
                            Radio252840.this.blinkHelper.stop();
                            Radio252840.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio252840.this.seekBar != null) {
                            Radio252840.this.seekBar.setProgress(0);
                        }
                        Radio252840.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio252840.this.seekBar == null) {
                            Radio252840.this.seekBar = (SeekBar)Radio252840.this.findViewById(R.id.seekbar);
                        }
                        if (Radio252840.this.seekBar != null) {
                            Radio252840.this.seekBar.setProgress(0);
                        }
                        Radio252840.this.setCurrentTime("0:00");
                        Radio252840.this.updatePlayPauseButtons(false);
                        if (Radio252840.this.blinkHelper != null && Radio252840.this.currentTimeView != null) {
                            Radio252840.this.blinkHelper.stop();
                            Radio252840.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it is null or already the no_track
                        // placeholder.
                        if (Radio252840.this.statusText == null || Radio252840.this.statusText.equals(Radio252840.this.getString(R.string.no_track))) {
                            break;
                        }
                        Radio252840.this.setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        Radio252840.this.updatePlayerState();
                        Radio252840.this.updatePlayPauseButtons(true);
                        if (Radio252840.this.blinkHelper != null && Radio252840.this.currentTimeView != null) {
                            Radio252840.this.blinkHelper.stop();
                            Radio252840.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time display; Playing and
                    // Preparing stop it again.
                    case Paused: {
                        Radio252840.this.updatePlayPauseButtons(false);
                        if (Radio252840.this.blinkHelper != null) {
                            Radio252840.this.blinkHelper.start();
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new state.
                final RecyclerView.Adapter adapter = Radio252840.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio252840.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
                    Radio252840.this.seekBar.setProgress(seekPosition);
                    Radio252840.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }else{
                    final int seekPosition = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
                    Radio252840.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT");
                String text;
                // Empty text becomes the no_track placeholder. A stopped service blanks new text
                // unless the title currently shows that placeholder; for example, a Stopped player
                // with title "Song" yields "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = Radio252840.this.getString(R.string.no_track);
                }
                else {
                    text = nowPlayingText;
                    if (Radio252840.this.audioService != null) {
                        if (Radio252840.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (Radio252840.this.statusText != null) {
                                if (!Radio252840.this.statusText.equals(Radio252840.this.getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                Radio252840.this.setTrackTitle(text);
            }
            else if (!"id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED".equals(action)
                    && "id.pritafen.lagubetawioffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio252840.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        Radio252840 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean isActivePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item of this one counts as
                    // active, because it is compared with AudioItem.empty().
                    final AudioItem activeItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isActiveItem = item.isSameAs(activeItem);
                            if (this.activity.audioCacheService.isItemPresent(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or its file
                                    // is gone.
                                    if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are queued again; playing
                                // or streaming entries that are not the service's active item are
                                // marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isActiveItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state the loop moves on without
                            // marking a change.
                            if (isActivePlaylist && isActiveItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded flags are reconciled; no playback
                    // states are touched.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isItemPresent(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The list redraws only for an uncancelled run that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receives the playlist manager's results and installs the loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one: the service is updated only if it held none or held this
                // screen's playlist.
                final boolean updateService = Radio252840.this.audioService != null && (Radio252840.this.audioService.getPlaylist() == null || Radio252840.this.audioService.getPlaylist().isSamePlaylist(Radio252840.this.playlist));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode playbackMode = Radio252840.this.getPlaybackMode();
                final Playlist lastPlaylist = Radio252840_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    // The loaded playlist always gets repeat OFF and the saved playlist mode, then
                    // is synced to the service, shown, and saved back.
                    Radio252840.this.playlist = lastPlaylist;
                    Radio252840.this.playlist.repeatMode = repeat;
                    Radio252840.this.playlist.mode = playbackMode;
                    Radio252840.this.syncServicePlaylist(Radio252840.this.playlist);
                    Radio252840.this.refreshList();
                    Radio252840.this.savePlaylist();
                    if (updateService) {
                        Radio252840.this.audioService.setPlaylist(Radio252840.this.playlist);
                        Radio252840.this.audioService.playerType = 3;
                    }
                    Radio252840.this.updatePlayerState();
                    // Restarts the blinking time display when the service is paused on this
                    // playlist, as onServiceConnected does.
                    if (Radio252840.this.audioService != null && Radio252840.this.isOurPlaylistActive() && Radio252840.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio252840.this.blinkHelper != null) {
                            Radio252840.this.blinkHelper.start();
                        }
                    }
                }
            }
            else if ("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resources, which
                // ends in a PLAYLIST_EXPANDED broadcast.
                Radio252840.this.expandPlaylist();
            }
            else if ("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, but without saving here, because the expand
                // request already asked the manager to save afterwards.
                final boolean updateService = Radio252840.this.audioService != null && (Radio252840.this.audioService.getPlaylist() == null || Radio252840.this.audioService.getPlaylist().isSamePlaylist(Radio252840.this.playlist));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistMode playbackMode = Radio252840.this.getPlaybackMode();
                final Playlist lastPlaylist = Radio252840_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Radio252840.this.playlist = lastPlaylist;
                    Radio252840.this.playlist.repeatMode = repeat;
                    Radio252840.this.playlist.mode = playbackMode;
                    Radio252840.this.syncServicePlaylist(Radio252840.this.playlist);
                    Radio252840.this.refreshList();
                    if (updateService) {
                        Radio252840.this.audioService.setPlaylist(Radio252840.this.playlist);
                        Radio252840.this.audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not a playlist was delivered.
                Radio252840.this.stopRefreshAnimation();
            }
            else if (!"id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("id.pritafen.lagubetawioffline.Radio252840.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING needs handling here: it stops the refresh spinner
                        // started by expandPlaylist.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING: {
                                Radio252840.this.stopRefreshAnimation();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * receiving them has no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

}
