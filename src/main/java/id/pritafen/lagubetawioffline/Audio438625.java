/*
 * Shows a track list with a player bar and controls playback through AudioService, bound in
 * onStart and released in onStop. The playlist is built at once from resource arrays or handed to
 * Audio438625_PlaylistManager, a service that loads, expands and saves it and answers by local
 * broadcast. When the player connects, the activity gives it the playlist or adopts the service's
 * matching copy, and AudioServiceReceiver mirrors its broadcasts into the player bar. Shuffle and
 * repeat persist in shared preferences and go to both playlists. The set-as-sound menu actions run
 * a permission chain that parks the request code and track index in fields.
 */
package id.pritafen.lagubetawioffline;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * The activity is its own click listener for the player bar and both listeners of
 * AudioListAdapter, so row taps arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu. Most fields below are shared between lifecycle callbacks, service
 * connection callbacks and broadcast receivers, which all run on the main thread; only the track
 * info loaders and CacheSyncTask work off it.
 */
public class Audio438625 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog and removeDialog; this one must differ from DIALOG_TRACKINFO
     * because onCreateDialog and onPrepareDialog switch on the id.
     */
    static final int DIALOG_PROGRESS = 3;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the value kept in
     * pendingRequestCode, and each maps to one RingtoneManager type in requestStorageForSound and
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches only this value, kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Name given to the playlist both when it is built from resource arrays in onCreate and when
     * an empty expander is registered in expandPlaylistService.
     */
    private static final String PLAYLIST_ID = "Audio438625/playlist_1";

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438625_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The base class calls this once a toolbar swatch is known. A dominantColor of -1 means no
     * usable color, so the player bar keeps its current background; the content color is applied
     * to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int contentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen is reachable only when the theme checker reports the material theme for
     * this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    private static boolean enabledFlag = true;

    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog between the async load and
     * onPrepareDialog, and survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose information is being loaded; non-null only while a load is pending. It is
     * parceled into the bundle so a recreated activity knows a load was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running loader, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URL of the last stream whose info came back null; written in a runnable posted to the
     * handler and read by isNewFailedUrl to skip a second fetch.
     */
    volatile String lastFailedUrl;

    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists the
     * manager can expand.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than straight from
     * resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * setupTrackList or onServiceConnected, whichever first sees both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to start once; set only on a fresh launch that did not come from a
     * notification.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * The player service object taken from the binder; set in onServiceConnected and cleared only
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheControl playbackController;
    private AudioCacheService cacheService;
    /**
     * Set by the cache service connection callbacks.
     */
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle, compared against the no_track string to decide whether a
     * title may be replaced, and saved in the bundle.
     */
    private String statusText;
    private TextView trackTitleView;

    private TextView totalTimeView;
    private CacheSyncTask cacheTask;

    /**
     * Resource id of the app label, looked up once in onCreate and used as the share text when
     * nothing better exists.
     */
    int labelResId = -1;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF, about 87 percent opaque, used for the controls until
     * applyThemeColors computes the theme colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A set-as-sound request waiting on a permission answer; -1 in both fields means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerSourceMode playerType = PlayerSourceMode.STREAM;

    /**
     * serviceBound is true only while connected; bindRequested is true from a bind call until
     * onStop unbinds, so onStart does not bind twice while a connection is still on its way.
     */
    private boolean serviceBound;

    private boolean bindRequested;

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or removed card makes setTrackAsSound refuse
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing telephony service is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One private preferences file holding the repeat and shuffle choices; the list scroll
     * position goes to the separate per-activity file from getPreferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because loadSavedRepeatMode reads with OFF as the default, the
     * fallback to the playlist, the service or OFF is reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Writes the mode to the service and to the local playlist, which may be separate instances,
     * then redraws the icon and persists it so getRepeatMode returns it next time. A null or empty
     * prompt shows no toast, which the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update repeat mode icon to match
        updateRepeatIcon(mode);

        // Save the repeat mode preference
        saveRepeatMode(mode);

        // Show a toast indicating the repeat mode
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    /**
     * Returns null only when no preferences object exists.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(modeValue);
        }

        return result;
    }

    /**
     * Stores the enum name, the same text loadSavedRepeatMode parses back.
     */
    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread; its success result is not
                // checked.
                edit.commit();
            }
        }
    }

    /**
     * OFF shows the plain icon in secondaryColor, ALL_TRACKS the plain icon in primaryColor and
     * ONE_TRACK the repeat-one icon in primaryColor. The SRC_IN filter applied after the switch
     * replaces any filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    int colorId = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorId);
                    color = primaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                // Any mode other than the three handled shows the plain icon in secondaryColor and
                // returns before the shared tint.
                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, is used
     * whenever preferences exist.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode result = loadSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.mode;
            } else {
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist is shuffled too
     * unless it is the very same instance, so one shared object is not shuffled twice; with no
     * local playlist the service's is always shuffled.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String prompt) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle mode icon to match
        updateShuffleIcon(mode);

        // Save the shuffle mode preference
        saveShuffleMode(mode);

        // Show a toast indicating the shuffle mode
        if (prompt != null && prompt.length() > 0)
            showToast(prompt);
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            result = Playlist.PlaylistMode.valueOf(modeValue);
        }

        return result;
    }

    private void saveShuffleMode(Playlist.PlaylistMode mode) {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * only tints it primaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls the list to the first fully visible item saved by saveListPosition; with nothing
     * saved it goes to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            // Restore the vertical scroll position.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index.
     * NO_POSITION, returned when no row is fully visible such as an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the vertical scroll position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    // Save the playlist state
                    if (playlist != null) {
                        edit.putString(
                                "playerState",
                                playlist.playerState.name());
                        edit.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service's playlist is the same playlist as the activity's; player
     * bar updates and prev/next routing all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A contentColor of 0xFFFFFFFF, which as an int is -1 as passed by onCreate, means to take the
     * contrast color of the toolbar theme; any other value becomes primaryColor directly.
     * secondaryColor is then derived from primaryColor through the toolbar theme, or equals it
     * when no theme is found.
     */
    private void applyThemeColors(int contentColor) {
        // If the toolbar theme is missing in this branch, primaryColor keeps its previous value.
        if (contentColor == 0xFFFFFFFF) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                contentColor = ThemeUtils.getContrastColor(themedContext);
                primaryColor = contentColor;
            }
        } else {
            primaryColor = contentColor;
        }
        // Main controls and time labels get primaryColor; the shuffle and repeat indicators get
        // secondaryColor until updateShuffleIcon and updateRepeatIcon tint them by mode.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        // Change the track player control colors.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Created lazily by showToast.
     */
    private Toast toast = null;

    /**
     * Looks the seek bar up again on each call because onStop nulls it. When the service is absent
     * or plays another playlist, the bar is reset to a disabled no-track state and the list is
     * redrawn; otherwise it is filled from the service and the seek listener is installed.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The first check is already covered by isPlayingCurrentPlaylist, which also needs the
            // service.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startLabelBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean isLoaded = audioService.hasTrack();
                if (!isLoaded) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // known, no text was set, or the text is the no_track string, so an error
                    // message or broadcast title stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    // getPosition and getDuration return -1 when unknown; both labels then show
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the once-a-second progressUpdater chain, which stops itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // Installed only when the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar calledSeekBar, int progress, boolean fromUser) {
                        // fromUser is true only for user drags, so programmatic setProgress calls
                        // never seek. If the service moved to another playlist meanwhile, only the
                        // time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressText = TimeFormatter.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The flag is forced false unless the service is playing this playlist; exactly one of the
     * play and pause buttons is then visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // Toggle play/pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While paused, each tick of the blinker toggles the current time label between visible and
     * invisible.
     */
    private PeriodicBlinker blinkTimer = new PeriodicBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the service is gone, the seek bar was nulled in onStop, or
            // playback has stopped.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Stops the blinker and leaves the time label visible, so a label hidden mid-blink is not left
     * invisible.
     */
    private void startLabelBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up once and caches it; missing views are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is stored before the view lookup so it is kept, and saved in the bundle, even
     * while the view is unavailable.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Reconciles cache records with files on disk for every playlist item and, while the player is
     * connected, marks the playing item's cache state. doInBackground returns a boxed Boolean that
     * is true when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the activity's playlist and services
         * through it.
         */
        Audio438625 owner;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Does nothing and returns false until both the playlist and the cache service are
            // present.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean downloadAllEnabled = CachePrefs.isAutoDownloadEnabled();
                // Without the player only the file checks run; play states are left as they are.
                if (owner.audioService == null) {    // Player service is not connected
                    int playlistSize = owner.playlist.size();
                    for (int nItem = 0; nItem < playlistSize; ++nItem) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(nItem);
                        if (item == null) {
                            continue;
                        }
                        final String uriString = item.uri;
                        if (owner.cacheService.isItemPresent(uriString)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);
                            // A record marked downloaded is cleared when its file is missing. With
                            // caching disabled fileExists stays false, so every downloaded flag is
                            // cleared.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cachingEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    owner.cacheService.setItemDownloaded(uriString, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // May be deleted
                                boolean fileExists = false;
                                if (cachingEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(uriString, true);
                                } else {
                                    owner.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                } else {        // Player service is active
                    // Same file checks as above, followed by play-state updates for the item the
                    // service is on.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the result of AudioItem.empty() is
                    // the item compared against.
                    AudioItem targetItem = (isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = owner.playlist.size();
                    for (int nItem = 0; nItem < playlistSize; ++nItem) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(nItem);
                        if (item == null) {
                            continue;
                        }
                        final String uriString = item.uri;
                        boolean isTargetItem = item.isSameAs(targetItem);
                        if (owner.cacheService.isItemPresent(uriString)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (cachingEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (!fileExists) {
                                    owner.cacheService.setItemDownloaded(uriString, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // May be deleted
                                boolean fileExists = false;
                                if (cachingEnabled && owner.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filePath = owner.cacheService.getCachedFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    fileExists = file.exists();
                                }
                                if (fileExists) {
                                    owner.cacheService.setItemDownloaded(uriString, true);
                                } else {
                                    owner.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // Uses the state of the record read before this item's updates above.
                            CacheItem.CacheState currentState = cacheItem.state;
                            // With auto download on, queued cacheable items that are not live
                            // streams are handed to the download queue again.
                            if (downloadAllEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.uri);
                                    }
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingCurrentPlaylist || !isTargetItem)) {
                                // A PLAYING or STREAMING mark on an item the service is not on is
                                // reset to STOPPED.
                                owner.cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The item the service is on gets STREAMING, PLAYING or PAUSED from the
                        // service whether or not it had a cache record.
                        if (isPlayingCurrentPlaylist && isTargetItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object param) {
            // The value is never null because doInBackground always returns a boxed boolean; a
            // cancelled task changes nothing on screen.
            Boolean result = (Boolean) param;
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update icons based on what is in the cache
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Runs when the bind from onStart or playTrackAt completes. The order matters: the player bar
     * is drawn first, then the playlists are reconciled, then any pending autoplay runs, and the
     * mode icons are redrawn last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws the bar from the service's current state before the playlists are exchanged.
            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // An empty service receives the activity's playlist. If the service already holds the
            // same playlist, the activity adopts the service's instance so its current index and
            // state survive. A different non-empty playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // Set the service's media player to be used in the file list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Check whether the player already has this playlist
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Use the player's playlist, so any state changes are retained
                        playlist = newPlaylist;
                        // playerType 0 and no auto start match what every other call site of this
                        // file sets before playing.
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Check if a track should be played. A playlist the service already plays, or
                // holds paused, is not restarted.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on this playlist, so not stopped and playingPlaylist
                // true, gives startable false and the pause is kept, yet the request is still
                // cleared. A service playing another playlist counts as startable here, while
                // setupTrackList only starts over a stopped service or one paused on another
                // playlist.
                boolean startable = audioService.isStopped() || !playingPlaylist;
                if (autoPlayTrack >= 0) {
                    if (startable) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startable) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode prefer the saved preferences, so the icons show the
            // persisted modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared cache file and then merges this screen's own cache
     * file into it; the merge must come after the switch so it lands in the active file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio438625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops the playback controller.
            cacheBound = false;
            playbackController = null;
        }

    };

    /**
     * Receives the playlist manager's local broadcasts. Load and expand results replace the
     * activity's playlist while keeping the user's shuffle and repeat modes; a failed load starts
     * an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist counts as playing this one.
                boolean playingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so a loaded playlist cannot override the user's current
                // choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio438625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use the updated playlist
                    playlist = newPlaylist;
                    // The new playlist becomes the field before updateServicePlaylist runs, so
                    // inside that method the field and the argument are the same object.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.mode = currentPlaylistMode;
                    updateServicePlaylist(newPlaylist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Check if the service is for the currently loaded playlist
                    if (playingPlaylist) {
                        // setPlaylist is called again here for a service that had this playlist or
                        // none, covering the case where updateServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed; expand the playlist again
                expandPlaylistService();
            } else if ("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save here; expandPlaylistService asks the
                // manager through an extra to save after expanding.
                boolean playingPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio438625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use the updated playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.mode = currentPlaylistMode;
                    updateServicePlaylist(newPlaylist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Check if the service is for the currently loaded playlist
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to do anything here
            } else if ("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name in the manager's STATUS extra; a missing
                // extra is ignored.
                String statusString = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded or expanded playlist to the service while keeping its place. When
         * the service holds a different instance of the same playlist, the service's current track
         * is located in the new one and its playback state copied over; a service on an unrelated
         * playlist is left alone.
         */
        private void updateServicePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                // A service with no playlist simply receives the new one with no index or state
                // copied.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    // Called before any of the comparisons below; the comparison helpers are used
                    // only after it.
                    Playlist.prepareComparison();
                    // At this point the field already refers to newPlaylist, so this asks whether
                    // the service holds an object other than the new one.
                    if (!oldPlaylist.isSameInstance(playlist)) {
                        if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // Copy the current track from the old playlist to the new one
                        int trackIndex = oldPlaylist.getCurrentIndex();
                        // Example: the service plays the item at index 4 of the old list, but the
                        // new list holds it at 6; the old index does not locate the service's item
                        // in the new list's terms, so it is searched first by item and then by
                        // uri, giving 6.
                        if (trackIndex == -1 ||
                                !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                trackIndex = newPlaylist.indexOf(item);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOfUri(item.uri);
                                }
                            } else
                                trackIndex = -1;
                        }
                        // An index of -1 or one past the end leaves the new playlist's current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(trackIndex))
                            newPlaylist.setCurrentIndex(trackIndex);
                    }
                    // Copied for both instances, so the new playlist reports the same Playing,
                    // Paused or Stopped state as the service.
                    newPlaylist.playerState = audioService.getPlaybackState();
                }
                // Reached for a matching or empty service playlist; an unrelated one returned
                // earlier.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 0;
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the player bar. Every broadcast is ignored
     * unless the service plays this activity's playlist, so another screen's playback never
     * changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.STATE");
                    // The STATE extra must be present and name a PlaybackState constant; valueOf
                    // throws otherwise.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // While preparing, the pause button shows and the time resets, so the user
                        // can cancel before sound starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startLabelBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // The seek bar may have been nulled by onStop, so it is looked up again.
                        // The title is cleared unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startLabelBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // A full refresh also restarts the once-a-second progress chain.
                        case Playing: {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            startLabelBlink();
                            break;
                        }
                        // The blinker flashes the time label while paused; Preparing, Stopped and
                        // Playing stop it through startLabelBlink.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Rows show per-track play icons, so any state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is shown as 0.
                        int currentPosition = intent.getIntExtra(
                                "id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        String currentTimeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTimeText);
                    }
                } else if ("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                            "id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track; a non-empty text is blanked while the
                    // service is stopped and a title is already shown, matching the Stopped
                    // handling above.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("id.pritafen.lagubetawioffline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and only swapping its playlist
     * afterwards, then restores the scroll position. With the service already connected it also
     * runs any pending autoplay; otherwise onServiceConnected does that.
     */
    private void setupTrackList() {
        if (recyclerView == null)
            return;

        // The adapter receives this activity as both its track click and its context menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            // Configure the list adapter and the list view.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438625));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored after the playlist is attached so the saved row exists.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist starts this track, while one
                // paused on this playlist is left paused. Either way the request is consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Order matters: the player bar is inflated and wired, the list created, saved state restored,
     * the launch intent read, and only then the playlist is loaded, built or awaited, since
     * building calls setupTrackList which needs the list and the autoplay fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio438625_activity_title);

        // The player bar is a ViewStub inflated with the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking the
            // stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields that updatePlayPauseButtons reuses.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is used without null checks here and in many later methods, so the layout must
        // contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelResId starts at -1, so the label lookup runs once per instance.
        if (labelResId == -1) {
            labelResId = AppInfo.getLabelResId(this);
        }

        // True when the track info dialog was open or its load was still running at save time.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACKINFO_BUNDLE);
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL_BUNDLE);
            pendingTrackItem = savedInstanceState.getParcelable(PENDING_TRACK_ITEM_BUNDLE);
            // A parceled pending item means a load was in flight before recreation.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE_BUNDLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM_BUNDLE);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST_BUNDLE);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR_BUNDLE);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST_BUNDLE);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION_BUNDLE);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY_BUNDLE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_BUNDLE);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_BUNDLE);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_BUNDLE);
        }

        // AutoPlayTrack defaults to -1, meaning no specific track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: rotation brings a bundle, so no autoplay; a launch from the notification brings
        // no bundle but the flag, so no autoplay either.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // anything else is built now from the resource arrays. While the manager is busy its
        // result arrives later by broadcast, and only the flags and spinner are set here.
        if (!Audio438625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438625_track_types,
                    R.array.Audio438625_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed as the load's maximum age.
                // While the info dialog is open or loading, 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Built directly from the four resource arrays with the saved modes, named
                // PLAYLIST_ID and given the activity class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander builder = expander.withTrackResources(this,
                        R.array.Audio438625_track_files,
                        R.array.Audio438625_track_titles,
                        R.array.Audio438625_track_descriptions,
                        R.array.Audio438625_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.mode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            // After recreation both flags already came from the bundle; only a fresh start
            // computes them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio438625_track_types,
                        R.array.Audio438625_track_files);
            }
            // The spinner is shown right away if the menu exists, or deferred through
            // progressWhenReady.
            if (Audio438625_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 is the int value of 0xFFFFFFFF, so applyThemeColors takes the toolbar theme's
        // contrast color.
        applyThemeColors(-1);
    }

    /**
     * Binds the player service once per start and registers the three receivers; onStop undoes
     * both. The final updatePlayerUi shows the no-track state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Select the current player source mode
        playerType = PodcastPreferences.getSourceMode(this);

        // Connect to the service to control playback
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a repeated onStart cannot bind twice before the connection
            // callback.
            bindRequested = true;
            Intent intent = new Intent(
                    "id.pritafen.lagubetawioffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0 is the value this file always uses.
            intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
            // The filters add the default category; each receiver is registered with
            // LocalBroadcastManager, so only broadcasts sent through it within the app reach these
            // receivers.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // The ringtone receiver's filter has the same shape.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Draws the bar from whatever service reference is held.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio438625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels a running cache scan so it does not outlive the visible screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets bindRequested, so the next onStart binds again. A bind still
        // pending is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again; with seekBar null the
        // progress chain also stops at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Clears the action view and the deferred spinner flag.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an outstanding info load so its callback does not post into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped only here, not when the connection ends.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed. EXPANDED starts another expansion; SAVED
        // reloads the file with the one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio438625_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistService();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and playlist state are stored even when the
        // activity is later killed without onStop.
        saveListPosition();

        // Cleared here and set again when the framework retains a non-configuration instance.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time showDialog shows a dialog. For the info dialog it fills the sections from the
     * trackInfo fields and hides empty ones. For the progress dialog it starts the info load,
     * whose callback later removes the progress dialog and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO: {
                // Filled only while showingTrackInfo is true and the view from onCreateDialog
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View divider;
                    TextView content;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    content = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider and text together when its
                    // value is null or empty; the other sections below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    content = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    content = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    content = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (content != null)
                            content.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // A progress dialog with no pending item, such as one restored after recreation with
            // nothing to load, is simply closed.
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get their stream info fetched, except when the same URL failed
                    // last time. Example: lastFailedUrl equals the item's uri, so the dialog shows
                    // at once with only the item's own data.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            pendingTrackItem = item;
                            // The listener feeds the result into showTrackInfoDialog, which
                            // records the URL as failed when the result is null.
                            StreamInfoFetcher.TrackListener listener = new StreamInfoFetcher.TrackListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfoDialog(item, result);
                                }
                            };
                            StreamInfoFetcher task = new StreamInfoFetcher(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items go through either the asset loader or the remote
                        // metadata fetcher, both reporting to the same callback.
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                // The callback may run off the main thread, so it clears the load
                                // fields and posts the dialog work to the handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // With null metadata the dialog shows the item's title
                                            // and empty artist, album and year; the description
                                            // always comes from the item.
                                            trackInfoTitle = metadata != null ? metadata.getTitle() : item.title;
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened by path through the asset manager.
                        if (item.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" give the asset path
                                // "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(fd);
                            } catch (IOException e) {
                                // On failure the dialog still opens, showing only the item's own
                                // data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item has its metadata fetched from its uri.
                            MetadataFetcher task = new MetadataFetcher(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Closed in a posted runnable; showingTrackInfo is cleared only if no new load
                    // was queued meanwhile.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                // Leaves showingTrackInfo set when another item became pending
                                // before the runnable ran.
                                if (pendingTrackItem == null)
                                    showingTrackInfo = false;
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends a stream info load and shows its result. The load fields are cleared at once, and all
     * dialog work is posted to the handler so it runs on the main thread whatever thread called
     * in.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Real stream info, meaning neither null nor the instance returned by
                    // StreamInfo.empty(), adds the song title and a listener summary; anything
                    // else shows the item's own title and description only.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero online value selects the online status text.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        StringBuilder builder = new StringBuilder();
                        builder.append(status);
                        builder.append(newLine);
                        builder.append(currentListeners);
                        builder.append(newLine);
                        builder.append(peakListeners);
                        builder.append(newLine);
                        builder.append(maxListeners);
                        builder.append(newLine);
                        builder.append(bitrate);
                        // Status, current and unique listeners, peak, maximum and bitrate, one per
                        // line, become the stream section of the dialog.
                        trackInfoShoutcast = builder.toString();

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    // A stream whose info could not be fetched is not fetched again.
                    if (info == null) lastFailedUrl = item.uri;
                }
            });
        }
    }

    // Steps of the track info callbacks, for the helper classes: the load is over; the new dialog
    // starts at the top; an earlier track info dialog is dropped so showDialog builds it anew.
    static void stopTrackInfoLoading(Audio438625 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio438625 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio438625 activity) {
        activity.removeDialog(DIALOG_TRACKINFO);
    }

    /**
     * True for a URL other than the last failed one; a null uri is never new, so no fetch starts
     * for it.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * showDialog id of the track info dialog.
     */
    static final int DIALOG_TRACKINFO = 2;

    /**
     * Each dialog is built once per id and reused until removeDialog drops it; onPrepareDialog
     * fills it on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running load and removes the dialog so the next
                        // showing builds a fresh one; with no load running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                result = progress;
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * Play hands the playlist to the service and asks it to play the playlist's current index.
     * Prev and next go to the service only when it is playing this playlist; otherwise they just
     * move the local cursor and redraw. Shuffle toggles between two modes and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Every branch that talks to the service needs it connected; without it play, pause
            // and stop do nothing.
            if (id == R.id.play) {
                // Play the current track.
                if (audioService != null) {
                    // Specify the media player to be used
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Ensure the player is reset to play the current track.
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist the play request carries index 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause playing the current track.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playing the current track.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Play the previous track.
                if (isPlayingCurrentPlaylist()) {
                    // Prev, next, pause and stop reach the service as started intents carrying the
                    // service's own action strings.
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The cursor moves without playback; the list redraw shows the new current
                    // row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Play the next track.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.PlaylistMode mode = getShuffleMode();
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                // becomes OFF; each change is saved and confirmed by a toast.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A negative position means no row and is ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Each entry carries the action in its group id and the track position in its item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with phone hardware.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches for the context menu and share action; all are true in this file.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAction = true;

    /**
     * Used as a group id, so it must differ from every MENU_GROUP value.
     */
    private static final int MENU_ID_TRACKINFO = 6;

    /**
     * Group ids switched on in onContextItemSelected; all values must differ.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * The cache and playback groups are handled in onContextItemSelected; onCreateTrackContextMenu
     * adds only the info, ringtone, notification, alarm and share entries.
     */
    private static final int MENU_GROUP_CACHE_NOW = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_CACHE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_NOW = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_PLAYBACK_ENQUEUE = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_SHARE = 4;

    /**
     * The item id carries the track position and the group id the action. Every handled group
     * returns true; an id of -1 or an unknown group is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // -1 marks a menu item that does not belong to a track.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Example on API 23 or later without write-settings access: the
                        // explanation dialog leads to the system screen, onActivityResult
                        // re-checks access and calls requestStorageForSound, which may request
                        // storage at runtime, and onRequestPermissionsResult finally calls
                        // setTrackAsSound.
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_PERMISSION_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
                        }
                    }
                    result = true;
                    break;
                }
                // Live streams and items that are not cacheable are skipped. Without a bound cache
                // service the download goes out as a started intent; otherwise it is queued
                // directly.
                case MENU_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // The intent targets the application context, and its AUTOPLAY extra
                            // is false.
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Downloads the track and has it played afterwards. A pending PLAY intent carries
                // the track index, playlist id, manager prefix, title and a pending playlist load,
                // so the service can play the track after the download even without this activity.
                case MENU_GROUP_CACHE_NOW: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Each pending intent takes its own code from RequestCodes.next(), so
                            // the system does not treat two of them as one and reuse the earlier
                            // extras.
                            int requestId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "id.pritafen.lagubetawioffline.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio438625_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TITLE", title);
                            }
                            // The embedded load intent names the same playlist file the rest of
                            // this file uses.
                            Intent loadIntent = Audio438625_PlaylistManager.createLoadIntent(this,
                                    "Audio438625_playlist.json");
                            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 create a new pending intent or return a matching existing
                            // one unchanged.
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this,
                                    requestId,
                                    playIntent,
                                    0);
                            // A null pending intent shows an error toast instead of downloading.
                            if (autoPlayIntent != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent(
                                            "id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true);
                                    intent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                } else {
                                    // The same download with autoplay, taken directly by a bound
                                    // cache service.
                                    cacheService.downloadAudio(audioItem.uri, false, true, autoPlayIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Needs a bound cache service; otherwise the entry is just consumed.
                case MENU_GROUP_REMOVE_CACHE: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                }
                // Both play groups play the track at once.
                case MENU_GROUP_PLAY_TRACK_NOW:
                case MENU_GROUP_PLAY_TRACK: {
                    playTrackAt(trackIndex);
                    result = true;
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one; otherwise the entry is consumed without effect.
                case MENU_GROUP_PAUSE_TRACK: {
                    boolean playingPlaylist =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (playingPlaylist) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }
                case MENU_GROUP_STOP_TRACK: {
                    boolean playingPlaylist =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (playingPlaylist) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                }
                // Resets a track's saved progress to the start. For the track now playing the
                // service also seeks to 0; for any other the cache record's progress is reset,
                // which needs a bound cache service. The list is redrawn only if something was
                // reset.
                case MENU_GROUP_PLAYBACK_ENQUEUE: {
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            // Progress is kept per uri in the cache records.
                            cacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Without a bound cache service the delete goes out as a started intent to the
                // cache service.
                case MENU_GROUP_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "id.pritafen.lagubetawioffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Shares a single track as plain text. A missing item or playlist shows an error
                // toast instead.
                case MENU_GROUP_SHARE: {
                    Intent intent = null;
                    if (shareEnabled) {
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                // An empty result falls back to the listening text with the app
                                // label.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != 0) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                // Only records the item; showDialog runs onPrepareDialog, which starts the load.
                case MENU_ID_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    result = true;
                    break;
                }
                // Groups not handled here go to the base class.
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the share line for one item. Title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". A space and the uri follow when the item is a web URL. Without a
     * title the uri alone is used; with neither, the format gets an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                shareText = title;
                if (audioItem.isStreamable()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone hardware for a ringtone; each failure shows its own toast. Passing all, the item, its
     * folder and the ringtone type go to SetRingtoneService, whose answers come back to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                Audio438625.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Checked here too, since the ringtone entry can still be reached on a
                        // device without phone hardware.
                        Toast.makeText(
                                Audio438625.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is passed along with the item.
                        Intent intent = new Intent(Audio438625.this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            Audio438625.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Audio438625.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio438625.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this file to display names for the toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameResId = R.string.alarm_sound;
                break;
            }
            // Any other type throws IllegalArgumentException; callers pass only the three handled
            // types.
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(typeNameResId);
    }

    /**
     * The playlist's current index is set even without a service, so a later play or connection
     * uses it. Playback then starts through a started intent and, if not yet bound, a bind with
     * the same intent whose connection callback draws the bar; otherwise the bar is redrawn now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter, whose playlist setupTrackList keeps in step with the
        // field.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem =
                (adapter != null ? adapter.getItem(trackIndex) : null);

        // Without a valid item or a connected service only the index changes.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // bindRequested is set so onStop unbinds and onStart does not bind a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An expander with the
     * saved modes but no track resources is registered as the manager's current playlist before
     * the service starts, and the request asks for a save once expanded. The spinner runs until
     * the manager reports expanded or an error.
     */
    private void expandPlaylistService() {
        Intent intent = new Intent(
                "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio438625_PlaylistManager.class);

        // Same name, source, modes and id as the playlist onCreate builds, so the expanded result
        // matches it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        // Set before startService so the manager finds it when the request is handled.
        Audio438625_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438625_track_files);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438625_track_titles);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438625_track_descriptions);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438625_track_types);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Audio438625_playlist.json");
        // The save after expanding is requested here, which is why the expanded broadcast does not
        // save.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager answers with a loaded or not-loaded broadcast; not loaded triggers an expansion.
     */
    private void loadPlaylistWithMaxAge(
            long maxAge) {
        Intent intent = new Intent(
                "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.LOAD",
                null,
                this,
                Audio438625_PlaylistManager.class);

        // The maximum age in milliseconds goes with the file name; onCreate and onRestart pass one
        // day, or 0 while the info dialog is open.
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Audio438625_playlist.json");
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The playlist is registered with the manager before the save request starts, so the service
     * saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "id.pritafen.lagubetawioffline.Audio438625.PlaylistManager.action.SAVE",
                null,
                this,
                Audio438625_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Audio438625_playlist.json");

        Audio438625_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Before the menu exists the request is only remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean doWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            doWhenReady = true;
        }
        progressWhenReady = doWhenReady;
    }

    /**
     * Clears the deferred request too, so a later menu build does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The share item is pinned to the toolbar. The refresh item is kept only when refreshNeeded is
     * set, and a spinner requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is null whenever the item is removed, which makes the spinner calls
        // defer.
        if (refreshNeeded) {
            menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu option matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Any mode but SEQUENTIAL checks the shuffle-on option.
                int optionId = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    optionId = R.id.shuffle_mode_off;
                menuItem = submenu.findItem(optionId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // OFF is checked when the mode matches none of the three cases.
            int optionId = R.id.repeat_mode_off;
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        optionId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        optionId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        optionId = R.id.repeat_mode_single;
                        break;
                    }
                }
                menuItem = submenu.findItem(optionId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not marked handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Saves the scroll position before the playlist is rebuilt, so restoreListPosition
            // finds it afterwards.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylistService();

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Prefers the service's now-playing text, adding the item's uri for streamable items.
            // Without a loaded track it describes the playlist's current item; if all else is
            // empty it shares the listening text with the app label.
            case R.id.share: {
                String text = "";
                String nowPlaying = "";
                // A now-playing text equal to no_track is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStreamable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Same text as the per-track share.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                // The fallback keeps the share text from being empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            // The shuffle options apply the mode without a toast and leave the result false, so
            // the base class also sees the item.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // The repeat options count as handled only with a playlist present.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
        }

        // Unhandled items still reach the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Records the request first, since later answers arrive in other callbacks. With storage
     * permission already granted the sound is set at once and the record cleared; otherwise a
     * rationale dialog or the system prompt asks, and onRequestPermissionsResult continues.
     */
    private void requestStorageForSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access was checked by the
        // caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, an explanation dialog comes first and the system prompt
            // only follows a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The prompt uses pendingRequestCode, so the result maps back
                                    // to the right sound type.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio438625.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // First request, or one the user asked not to explain: prompt directly with the
                // caller's code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than the three handled do nothing here, but still clear the record.
            switch (requestCode) {
                case REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_WRITE_SETTINGS_ALARM_SOUND: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clears the record so a later result cannot replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The dialog is built and shown each time; it is not managed through showDialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Explains the need and on OK opens the system write-settings screen for this app; the user
     * returns through onActivityResult with code 50. Negative, back or cancel clear the pending
     * record.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:id.pritafen.lagubetawioffline"));
                                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs after the system storage prompt. A grant for one of the three codes sets the matching
     * sound on the recorded track; an empty grantResults, as after an interrupted request, does
     * nothing. The pending record is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE: {
                // The request holds a single permission, so only the first result is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_SETTINGS_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared even for codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen, access is read again with canWriteSettings rather
     * than from resultCode. With access the chain continues into the storage check; without it the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still hold a request, which the dialogs clear on cancel.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including this one, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the track info dialog state, pending load, spinner and refresh flags and title text,
     * which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a load is pending; onCreate treats its presence as a load in
        // progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(PENDING_TRACK_ITEM_BUNDLE, pendingTrackItem);
        }
        outState.putString(LAST_FAILED_URL_BUNDLE, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACKINFO_BUNDLE, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY_BUNDLE, trackInfoScrollY);
            }
        }
        outState.putString(TRACKINFO_TITLE_BUNDLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM_BUNDLE, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST_BUNDLE, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR_BUNDLE, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST_BUNDLE, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION_BUNDLE, trackInfoDescription);

        outState.putBoolean(PROGRESS_WHEN_READY_BUNDLE, progressWhenReady);
        outState.putBoolean(REFRESH_NEEDED_BUNDLE, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_BUNDLE, playlistExpandable);

        outState.putString(STATUS_TEXT_BUNDLE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a changed key loses the saved value
     * on the next restore.
     */
    private static final String TRACKINFO_SCROLLY_BUNDLE = "TrackInfoScrollY";
    private static final String SHOWING_TRACKINFO_BUNDLE = "ShowingTrackInfo";
    private static final String TRACKINFO_TITLE_BUNDLE = "TrackInfoTitle";
    private static final String TRACKINFO_ALBUM_BUNDLE = "TrackInfoAlbum";
    private static final String TRACKINFO_ARTIST_BUNDLE = "TrackInfoArtist";
    private static final String TRACKINFO_YEAR_BUNDLE = "TrackInfoYear";
    private static final String TRACKINFO_SHOUTCAST_BUNDLE = "TrackInfoShoutcast";
    private static final String TRACKINFO_DESCRIPTION_BUNDLE = "TrackInfoDescription";
    private static final String LAST_FAILED_URL_BUNDLE = "LastBad7Html";
    private static final String PROGRESS_WHEN_READY_BUNDLE = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_BUNDLE = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_BUNDLE = "PlaylistIsExpandable";
    private static final String PENDING_TRACK_ITEM_BUNDLE = "GettingTrackInfo";
    private static final String STATUS_TEXT_BUNDLE = "StatusText";

}
