/*
 * Shows audio tracks in a list with transport controls, shuffle and repeat toggles, a track info
 * dialog and per-track sharing, caching and system-sound actions. The list comes from resource
 * arrays or from Audio438520_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; it
 * swaps `playlist`, reconciles it with AudioService through syncServicePlaylist and redraws via
 * refreshList. Playback commands go to AudioService as startService intents, and its state
 * broadcasts return through AudioServiceReceiver. onStart binds the service and registers the
 * receivers, onStop releases both, and auto-play fires once, from whichever of onServiceConnected
 * and refreshList sees both list and service present.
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

public class Audio438520 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean sEnabled = true;
  /**
   * Static, so all instances share one ThemeChecker; its only use here is the "material" theme
   * test in isParentReachable.
   */
  private static ThemeChecker compatHelper = new ThemeChecker();
  //
  int labelResId = -1;
  private int toolbarColor;
  /**
   * Tint for the play, pause, previous and next buttons and the title and time texts;
   * applyThemeColors replaces it, but keeps this starting value when it is given -1 and the
   * toolbar theme attribute resolves to 0.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * These flags decide which entries onCreateTrackContextMenu adds and which groups
   * onContextItemSelected acts on; the ringtone entry also requires isPhoneDevice() to be true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true the share item is pinned to the toolbar with its icon; when false
   * onCreateOptionsMenu removes it from the menu.
   */
  private boolean shareInMenu = true;
  /**
   * True when the track resources must be expanded by the playlist manager instead of being built
   * synchronously; it is kept in the saved state and decides whether onStop saves the list and
   * whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate only for a fresh launch not opened from a notification, and cleared after the
   * first auto-play attempt, so a later service reconnection does not start playback again from
   * this flag.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  //
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * List shown by the adapter; replaced wholesale on each manager broadcast, and it may become the
   * very instance the service holds once onServiceConnected adopts the service's copy.
   */
  private Playlist playlist;
  /**
   * Refresh action item of the options menu; null before the menu exists or when the refresh item
   * was removed, in which case progress requests are deferred through startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that showRefreshMenu was called before the menu existed, so onCreateOptionsMenu can
   * show the progress view once the item is there; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set whenever the list is expandable and saved with
   * the instance state.
   */
  private boolean needRefreshAction;
  private AudioCacheControl pendingLoader;
  /**
   * Read from PodcastPreferences on every onStart, so a change made elsewhere takes effect when
   * the activity comes back to the foreground.
   */
  private PlayerSourceMode playerSourceMode = PlayerSourceMode.STREAM;
  //
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after
   * layout in onPrepareDialog; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the info dialog, filled by fillTrackInfo and kept in the saved state so a
   * recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  //
  private CacheSyncTask cacheTask;
  /**
   * Track whose info is being fetched while the progress dialog is up; saved as a parcelable so a
   * recreated activity restarts the fetch, and cleared once the info dialog is shown or the fetch
   * is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch (stream info, asset loader or metadata loader); cancelled from the progress
   * dialog's cancel listener and in onDestroy.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * A live stream whose uri equals this value is not fetched again; isNewFailedUrl compares
   * against it, and the value survives recreation in the saved state.
   */
  volatile String lastFailedUrl;
  //
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
  //
  static final String UT_FILENAME = "audio_cache.dat";
  static final String CACHE_FILENAME = "Audio438520_cache.dat";
  static final String PLAYLIST_FILENAME = "Audio438520_playlist.json";
  //
  public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  public static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  //
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track position of a sound request
   * waiting on a permission prompt or the write-settings screen; -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  //
  private Toast toast = null;
  /**
   * Text last put into the title view; kept even when the view is not found, compared with the
   * no_track string to decide whether a new title may overwrite it, and saved in the instance
   * state.
   */
  private String statusText;
  //
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is true after the connection callback, serviceBinding while a bindService call is
   * outstanding; onStart binds only when both are false and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheServiceBound;
  //
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  //
  private boolean titleVisible = false;
  /**
   * Created with the activity, so its posts run on the main thread; the track info fetch paths use
   * it to touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
   * precedence over autoPlayOnStart and is reset to -1 after one attempt.
   */
  private int autoPlayTrackIndex = -1;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio438520_activity_title);
  }
  //
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  //
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  //
  @Override
  protected boolean isParentReachable() {
    // The parent is reachable only when the theme check reports "material".
    return compatHelper.hasTheme(this, "material");
  }
  //
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  //
  @Override
  protected void onUserLeaveHint() {
  }

  //+ Toolbar related
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    // -1 means the swatch has no toolbar color, so the control strip keeps its previous
    // background; the primary color is applied either way.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout mediaControls =
          findViewById(R.id.music_controls);
      if (mediaControls != null) {
        mediaControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(primaryColor);
  }
  //
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  //
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  //- Toolbar related

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  //+ Permission related
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons report to okListener, which tells them apart by its `which` argument;
    // cancelListener runs when the dialog is cancelled without a button.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }
  //
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Request codes match setSoundWithPermission: 1 ringtone, 2 notification, 3 alarm. The sound
    // is set only when the first result is granted; an empty result array, as delivered for an
    // interrupted request, sets nothing.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    // Cleared for every code, including those passed on to the superclass, so a denial or a
    // foreign code leaves no sound request pending.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }
  //
  // Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound
  private void setSoundWithPermission(int requestCode, int position) {
    // Storing the request first lets the asynchronous paths resume it: the rationale dialog reads
    // pendingRequestCode, onRequestPermissionsResult reads pendingRequestArg, and onActivityResult
    // replays both after the write-settings screen.
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    if (PackageManager.PERMISSION_GRANTED !=
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // When the user has declined before, the explanation dialog comes first and the permission
      // is requested only from its OK button; every other outcome of that dialog clears the
      // pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String explain = getString(R.string.file_save_permission_request);
        showConfirmDialog(explain,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio438520.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                  }
                }
              }}, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                }
              });
      } else {
        // The sound request code doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound to set. Example: requestCode 2 with
        // position 5 ends in setAsSound(5, TYPE_NOTIFICATION) once storage access is granted.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // Go ahead
      switch (requestCode) {
        case 1: {
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      // The request was served at once, so nothing remains pending.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }
  //
  private void requestWriteSettingsPermission(int requestCode, int position) {
    // Used when system settings cannot be written: after the explanation, OK opens the system
    // screen for this package with request code 50, and onActivityResult continues the stored
    // request on return; any other answer drops it.
    pendingRequestCode = requestCode;
    pendingRequestArg = position;
    String explain = getString(R.string.write_settings_permission_request);
    showConfirmDialog(explain,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:id.pritafen.lagubetawioffline"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              }
            }
          }}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          });
  }
  //
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The permission is checked again with canWriteSettings instead of reading resultCode; on
    // success setSoundWithPermission may still stop for the storage permission before the sound is
    // set, and on failure the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Continue if not blocked by other permissions
        if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingRequestArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  //
  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
    if (Build.VERSION.SDK_INT < 23) {
      return true;
    }
    return Settings.System.canWrite(this);
  }
  //
  private boolean isPhoneDevice() {
    // Assume true when the telephony service is unavailable
    boolean isPhone = true;
    // A device reporting PHONE_TYPE_NONE counts as no phone, which hides the ringtone context
    // entry and makes setAsSound refuse ringtones with a toast.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return isPhone;
  }
  //- Permission related

  //+ Service related
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service comes from the binder's serviceRef; the steps below still test audioService
      // for null before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if ((audioService != null) &&
          isCurrentTrackPlaying() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        // If the service is paused on this list, the elapsed time blinks until playback goes
        // on.
        titleBlinker.start();
      }
      //
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // An equal service list replaces ours so both sides share one instance; index and mode
          // changes made through either reference are then seen by both, and setShuffleMode relies
          // on this to shuffle a shared instance once.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Keep playlist instance in sync
            playlist = servicePlaylist;
            // playerType 0 together with setAutoStart(false) keeps the service from starting
            // playback merely because its list was set. The same pair appears wherever a list is
            // handed over without a play command.
            audioService.playerType = 0;
            // Set flag for service not to start playback
            audioService.setAutoStart(false);
            // Also update current playlist instance in the list adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Make sure service resumes with the current list
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoStart(false);
        }
        // An explicit track from the launching intent wins over plain auto-play. Both flags are
        // cleared, so auto-play happens at most once per activity creation even if the service
        // reconnects. A list the service already plays, or holds paused, is not restarted.
        boolean startable = audioService.isStopped() ||
            !playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrackIndex >= 0) {
          if (startable) playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (startable) playTrack(0);
          autoPlayOnStart = false;
        }
      }
      // Update also for null playlist
      updateModeIndicators();
    }
    //
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Both calls run on every connection, the switch to UT_FILENAME before the merge of
      // CACHE_FILENAME.
      audioCacheService.switchCacheFile(UT_FILENAME);
      audioCacheService.mergeCacheFile(CACHE_FILENAME);
    }
    //
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // The pending loader is dropped together with the connection.
      pendingLoader = null;
    }
  };
  //- Service related

  // Toggles the current time display on every tick
  private PeriodicBlinker titleBlinker = new PeriodicBlinker(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the current flag and then flips it, so the elapsed time alternates
      // between visible and invisible; showTitleNow stops this and forces it visible.
      if (currentTimeView != null) {
        currentTimeView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
        titleVisible = !titleVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Polls the service once a second; it re-posts itself only while the service reports
      // playing, so a pause or stop ends the loop without removing callbacks. A position of -1 is
      // shown as 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Update while still playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio438520.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private void stopTitleBlinker() {
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
  }

  /**
   * Both indicators read their modes through the getters, so saved preferences win over the
   * playlist's own modes.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void resetProgress() {
    // seekBar is nulled in onStop, so it is looked up again before being reset.
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private boolean isCachedFileAvailable(String fileName) {
    // Needs the bound cache service to resolve the path; a null or empty file name, or an unbound
    // service, counts as a missing file.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (parts)" from whichever of artist, album and year are non-empty, in that
    // order. Example: title "Intro", artist "Band", album "Live", no year gives "Intro (Band,
    // Live)"; with no extra parts it is just "Intro". Streamable items get a space and their uri
    // appended, an untitled item falls back to its uri, and a null item yields the listening_to
    // text with an empty title.
    String itemTitle = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        // Add more details if available
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        if (hasArtist || hasAlbum || hasYear) {
          itemTitle += item.title + " (";
          if (hasArtist) {
            itemTitle += artist;
            if (hasAlbum) {
              itemTitle += ", " + album;
            }
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasAlbum) {
            itemTitle += album;
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasYear) {
            itemTitle += year;
          }
          itemTitle += ")";
        } else {
          // No other info available
          itemTitle = item.title;
        }
        if (item.isStreamable()) {
          if (itemTitle.length() > 0) {
            itemTitle += " ";
          }
          itemTitle += item.uri;
        }
      } else {
        // Use file or url
        if ((item.uri != null) && (item.uri.length() > 0)) {
          itemTitle = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, itemTitle);
  }

  //+ Playlist related
  private void loadPlaylist(long staleness) {
    // Asks the playlist manager service to load the saved JSON list; the answer arrives as
    // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
    // resources instead. onCreate passes a maximum age of 0 while track info is showing or being
    // restored and 86400000 ms, one day, otherwise.
    Intent intent = new Intent("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.action.LOAD", null,
        this, Audio438520_PlaylistManager.class);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Longer intervals result in more stale content
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", staleness);
    startService(intent);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio438520_PlaylistManager.class);
    // Before the request is sent, the manager's current playlist is set to a shell built here with
    // this activity's name, class-name id and current modes; the intent then carries the four
    // track resource arrays and the file to save the expanded list to.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio438520/playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.mode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio438520_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio438520_track_files);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio438520_track_titles);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio438520_track_descriptions);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio438520_track_types);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The progress view stays in the toolbar until a PLAYLIST_EXPANDED broadcast or an
    // ERROR_EXPANDING status hides it.
    showRefreshMenu();
  }

  private void savePlaylist() {
    // The list travels through the manager's static setter rather than the intent, and is set
    // before the intent is sent.
    Intent intent = new Intent("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.action.SAVE", null,
        this, Audio438520_PlaylistManager.class);
    intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio438520_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the new playlist to the service, keeping the playing track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Example: the service holds an equal list whose index points at track 3 while its current
    // item sits at 7 in the new list; the index is replaced by 7, found by item or else by uri,
    // and set on the new list. When the service already holds the instance in `playlist`, indexes
    // are left alone; when it holds an unrelated list, nothing is handed over.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepareComparison();
        if (!current.isSameInstance(playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = current.getCurrentIndex();
          if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Every service list not rejected above passes its playback state to the new list, even
        // when the index was left alone.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Also reached when the service had no list, which then receives the new one without any
      // reconciliation.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  private void refreshList() {
    // The adapter is created on the first call around the current list and the row layout; later
    // calls only swap the list into it, and the saved scroll position is restored each time.
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(
          this, // context
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio438520
      );
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null)) {
      boolean isCurrent;
      // Auto-play runs here when the list arrives after the service is bound. It starts only if
      // the service is stopped, or is paused on a different list, so a list the service is
      // already paused on is not restarted from the top.
      if (autoPlayTrackIndex >= 0) {
        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        // Do not reset playback if the service is currently playing the list
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrent)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        if (!autoPlayOnStart) {
          return;
        }
        isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    // A fixed-name file rather than getPreferences, so these mode keys live apart from the
    // per-activity preferences that hold the list position.
    return getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      // A missing key yields OFF, so this returns null only when no preferences object is
      // available; a stored string that is not an enum name makes valueOf throw
      // IllegalArgumentException.
      String stored = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(stored);
    }
    return mode;
  }

  /**
   * Because the saved getter substitutes OFF, the playlist and service fallbacks below run only
   * when no preferences are available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      // Then use current playlist spec
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      // If that fails, let's ask the service
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.PlaylistMode getSavedShuffleMode() {
    Playlist.PlaylistMode mode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      // Same rule as the repeat mode: SEQUENTIAL for a missing key, so getShuffleMode's fallbacks
      // run only without preferences.
      String stored = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name());
      mode = Playlist.PlaylistMode.valueOf(stored);
    }
    return mode;
  }

  private Playlist.PlaylistMode getShuffleMode() {
    Playlist.PlaylistMode mode = getSavedShuffleMode();
    if (mode == null) {
      // Then use current playlist spec
      if (playlist != null) {
        mode = playlist.mode;
      }
      // If that fails, let's ask the service
      else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      }
      else {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void restoreListPosition() {
    int listIndex;
    // Reads the first fully visible row saved by saveListPosition, defaulting to the top, and
    // jumps there without animation.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) return;
    // NO_POSITION, as when no row is fully visible or the list is empty, is stored as 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          // The player state and current index are saved beside the scroll position; commit writes
          // synchronously, so the values are on disk before onPause returns.
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True whenever the service holds a list equal to ours, whether it is playing, paused or
   * stopped; most control updates and every service broadcast are filtered through it.
   */
  private boolean isCurrentTrackPlaying() {
    // Make sure we are the current list
    boolean isCurrent =
        ((audioService != null) && (playlist != null) &&
         playlist.isSamePlaylist(audioService.getPlaylist()));
    return isCurrent;
  }

  private void showRefreshMenu() {
    // With the menu item present, its action view becomes the refresh_progress layout; otherwise
    // the request is recorded for onCreateOptionsMenu.
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    } else {
      // Menu not created yet
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void hideRefreshMenu() {
    // Also drops a deferred request, so a later menu creation does not show progress.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }
  //- Playlist related

  //+ Player-UI related
  private void setTitle(String indicator) {
    // The view is looked up lazily because onStop nulls it and playTrack nulls it on purpose.
    statusText = indicator;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(indicator);
    }
  }

  private void setCurrentTime(String indicator) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(indicator);
    }
  }

  private void setTotalTime(String indicator) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(indicator);
    }
  }

  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void playTrack(int trackIndex) {
    // Selects the track in our list first, so the service receives the list already positioned;
    // beyond that, nothing happens unless the adapter has an item at the index and the service is
    // known.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(trackIndex) : null) != null && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing titleView makes updatePlaybackUi treat the title as missing and write the
      // service's now-playing text.
      titleView = null;
      // When not yet bound, the play intent also serves as bind intent and the connection callback
      // redraws the controls instead.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void updatePlaybackUi() {
    // When the service holds our list, the bar is enabled with the track duration as maximum, the
    // times and title are filled and once-a-second polling starts if playing. Otherwise every
    // control goes back to the no_track state and the list rows are redrawn.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentTrackPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when none is shown or it still reads no_track, so a
          // title set by a broadcast, such as an error message, is kept.
          if ((titleView == null) ||
              (statusText == null) ||
               statusText.equals(getString(R.string.no_track))) {
            setTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String currentTime;
          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on every call; it seeks only if the service still holds our
        // list at drag time, while the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isCurrentTrackPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          //
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          //
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // No track from our list: the bar is disabled and emptied.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTitle(getString(R.string.no_track));
      showTitleNow();
      // Redraws list items
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play and pause is visible; pause shows only when playing is reported and the
    // service holds our list.
    boolean isPlayingTrack = (isPlaying && isCurrentTrackPlaying());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingTrack) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingTrack) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops the blinker and forces the time view visible. It does nothing
   * before the time view has been found.
   */
  private void showTitleNow() {
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void applyThemeColors(int themeColor) {
    // -1 asks for the contrast color of the toolbar theme; when that theme is absent, primaryColor
    // keeps its earlier value. The secondary color is derived from the primary one under the same
    // theme, or equals it. Transport buttons and time and title texts take the primary color, the
    // shuffle and repeat indicators the secondary one, until their update methods retint the
    // active mode.
    if (themeColor == -1) {
      int currentTheme =
          ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (currentTheme != 0) {
        themeColor = ThemeUtils.getContrastColor(
          ThemeUtils.getThemedContext(this, currentTheme)
        );
        primaryColor = themeColor;
      }
    } else {
      primaryColor = themeColor;
    }
    secondaryColor = primaryColor;
    int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (currentTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(
        ThemeUtils.getThemedContext(this, currentTheme),
        primaryColor
      );
    }
    ImageView button = findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    button = findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
    // SHUFFLE tints the indicator with the primary color and SEQUENTIAL with the secondary one;
    // only SEQUENTIAL and the default case reset the drawable.
    ImageButton shuffleIndicator =
        findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int fgColor;
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          fgColor = secondaryColor;
          break;
        }
        case SHUFFLE: {
          fgColor = primaryColor;
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleIndicator.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
    // ALL_TRACKS the plain icon, both of these ending in the primary color.
    ImageView repeatIndicator =
        findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int fgColor;
      switch (repeat) {
        case OFF: {
          repeatIndicator.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          fgColor = secondaryColor;
          break;
        }
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          fgColor = primaryColor;
          break;
        }
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(
              ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          fgColor = primaryColor;
          break;
        }
        default: {
          repeatIndicator.setImageDrawable(
          getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatIndicator.setColorFilter(fgColor,
        PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
    // The mode is stored in the shared preferences, and because the getters read preferences first
    // it then overrides the mode of any list loaded later; a toast appears only for the indicator
    // button, since the menu items pass null.
    if (playlist != null) {
      playlist.mode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.mode = mode;
      // Do not shuffle the same instance twice
      if ((mode == Playlist.PlaylistMode.SHUFFLE) &&
          ((playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      // commit writes the mode synchronously before the toast is shown.
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    // The repeat mode goes to the service directly rather than through its list, then to our list;
    // like shuffle it is persisted and overrides the mode of lists loaded later.
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);
    // Always persist player favorite mode
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeat.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  //- Player-UI related

  //+ Ringtone related
  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setAsSound(int position, int soundType) {
    // Checks run in this order, each ending in a long toast on failure: storage mounted, a list
    // present, a valid index with an item, not a live stream, and for ringtones a phone device.
    // The item, the list folder and the sound type then go to SetRingtoneService, whose
    // RINGTONE_SET and ERROR broadcasts are registered for in onStart.
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(position)) {
          selectedItem = playlist.getItem(position);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            // Live stream is not local
            String text = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
          }
          if (!isPhoneDevice()) {
            if (soundType == RingtoneManager.TYPE_RINGTONE) {
              // Cannot set ringtone on non-phone devices
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
              return;
            }
          }
          Intent intent = new Intent(this,
              SetRingtoneService.class);
          intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        } else {
          int errMessage = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
        }
      } else {
        int errMessage = R.string.error_no_playlist;
        Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
      }
    } else {
      String errMessage =
      getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType));
      Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int soundType) {
    String name;
    // Only the three RingtoneManager types map to names; setAsSound, the only caller, receives
    // nothing else, and any other value throws.
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return name;
  }
  //- Ringtone related

  //+ Track list callbacks
  @Override
  public final void onTrackSelected(int trackIndex) {
    // Negative indexes from the adapter are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    // The menu item id carries the track index and the group id the action: 6 info, 1 to 3 the
    // sound request codes of setSoundWithPermission, 4 share. A null item keeps the generic header
    // and gets no info entry, but sound and share entries are still added.
    if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Items with id -1 carry no track index and go to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    switch (groupId) {
      case 6: { // Track info
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            pendingTrackItem = selectedItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        }
        break;
      }
      case 1: {
        if (ringtoneEnabled) {
          // Writing system sounds needs the write-settings permission first; without it the detour
          // through the settings screen resumes the same request in onActivityResult. The
          // notification and alarm groups below follow the same path.
          if (canWriteSettings()) {
            setSoundWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      }
      case 4: { // Share
        if (shareEnabled) {
          String actionText;
          String nowPlaying;
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              actionText = buildNowPlayingText(selectedItem);
              nowPlaying =
              (actionText.length() != 0) ? actionText :
                  getString(R.string.listening_to,
                      AppInfo.getLabel(this, labelResId));
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              int errMessage = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
            }
          } else {
            int errMessage = R.string.error_no_playlist;
            Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }
      case 11: { // Download and play
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          // Only cacheable items that are not live streams are downloaded.
          if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next(), since
            // PendingIntents are matched by request code and intent data but not extras, and a
            // match would reuse the earlier extras.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;
            Intent playIntent = new Intent("id.pritafen.lagubetawioffline.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_MANAGER_PREFIX",
                Audio438520_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("id.pritafen.lagubetawioffline.extra.TITLE", title);
            }
            Intent listIntent = Audio438520_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            // The play intent carries the track index, player type 0, playlist id, manager prefix,
            // title and a pending load intent for PLAYLIST_FILENAME, and is itself wrapped as the
            // completion intent handed to the download.
            playIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));
            PendingIntent onCompletion = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (onCompletion != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true carries the same completion intent to it.
              if (audioCacheService != null) {
                audioCacheService.downloadAudio(selectedItem.uri, false, true, onCompletion);
              } else {
                Intent downloadIntent =
                    new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null,
                       getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true);
                downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", onCompletion);
                startService(downloadIntent);
              }
            } else {
              int errMessage = R.string.error_unable_to_start_audio_service;
              Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: { // Download only
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // Same routing as above, without a completion intent and with AUTOPLAY false.
            if (audioCacheService == null) {
              Intent downloadIntent =
                  new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.queueDownload(selectedItem.uri);
            }
          }
        }
        break;
      }
      case 13: { // Stop download
        // Cancelling needs the bound cache service; otherwise nothing happens.
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: { // Play
        playTrack(trackIndex);
        break;
      }
      case 16: { // Pause
        // Pause and stop act only when the service holds our list and the chosen track is its
        // current one.
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 0;
          // Set flag for service not to start playback
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: { // Stop
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 0;
          // Set flag for service not to start playback
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case 18: { // Reset
        if ((audioService != null) && (playlist != null)) {
          boolean didReset = false;
          // For the playing track the service seeks to 0 and the stored progress is zeroed; for
          // any other track only the stored progress is zeroed, which needs the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 0;
            // Set flag for service not to start playback
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
            }
            didReset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUriAt(trackIndex), 0);
            didReset = true;
          }
          if (didReset) {
            // Make sure the list progress bars reflect the zero time
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // Delete
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(trackIndex);
          if (selectedItem != null) {
            // Same routing: a DELETE intent when the cache service is unbound, a direct call
            // otherwise.
            if (audioCacheService == null) {
              Intent intent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            }
            else {
              audioCacheService.deleteCachedFile(selectedItem.uri);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }
  //- Track list callbacks

  //+ Track info dialogs
  private boolean isNewFailedUrl(String url) {
    // Example: with lastFailedUrl "a", the url "a" returns false and "b" returns true; a null url
    // returns false.
    if (url != null) {
      if (!url.equals(lastFailedUrl)) {
        return true;
      }
    }
    return false;
  }

  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcast;
    // StreamInfo.empty() is compared by identity, so only real stream info adds the song title
    // after a blank line and builds the status, listener, peak, maximum and bitrate lines.
    if ((info != null) && (info != StreamInfo.empty())) {
      String lineSep = System.getProperty("line.separator");
      // Include stream description
      trackInfoTitle = (info.getSongTitle().length() > 0) ?
          (item.title + lineSep + lineSep + info.getSongTitle()) :
              item.title;
      StringBuilder buff = new StringBuilder();
      // Any non-zero online value picks the online status text.
      buff.append(getString(info.online != 0 ?
          R.string.metadata_status_online :
              R.string.metadata_status_offline));
      buff.append(lineSep);
      buff.append(getString(R.string.metadata_current_listeners,
          info.currentListeners,
          info.uniqueListeners));
      buff.append(lineSep);
      buff.append(getString(R.string.metadata_peak_listeners,
          info.peakListeners));
      buff.append(lineSep);
      buff.append(getString(R.string.metadata_max_listeners,
          info.maxListeners));
      buff.append(lineSep);
      buff.append(getString(R.string.metadata_bitrate,
          info.bitrate));
      shoutcast = buff.toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked, so onPrepareDialog hides their rows for freshly fetched
    // info.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
    // Clearing the task and pending item first means a recreation after this point no longer
    // restarts the fetch.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // Callers include fetch callbacks; posting runs the dialog calls on the handler's main
      // thread, where the progress dialog is removed before the info dialog is filled and shown.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          fillTrackInfo(item, info);
          // Reset for new data
          trackInfoScrollY = 0;
          // Set for use by onPrepareDialog()
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
        }});
    }
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dlg;
    switch (dialogId) {
      // The info dialog wraps the inflated audio_track_info view kept in trackInfoView; the
      // managed dialog is reused, so its contents are filled in onPrepareDialog on each showing.
      case TRACK_INFO_DIALOG_ID: {
        LayoutInflater factory = LayoutInflater.from(this);
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dlg = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      // Indeterminate progress dialog; cancelling it stops a running fetch and removes the dialog,
      // so the next request builds a fresh one.
      case TRACK_INFO_PROGRESS_DIALOG_ID: {
        dlg = new ProgressDialog(this);
        ((ProgressDialog) dlg).setMessage(getString(
            R.string.getting_track_info));
        ((ProgressDialog) dlg).setIndeterminate(true);
        ((ProgressDialog) dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
          }
        });
        break;
      }
      default: {
        dlg = super.onCreateDialog(dialogId);
        break;
      }
    }
    return dlg;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case TRACK_INFO_DIALOG_ID: {
        // Each of artist, album, year, stream status and description below shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleText =
              trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String title;
            // An empty or null title falls back to the track_has_no_title string.
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              title = trackInfoTitle;
            }
            else {
              title = getString(R.string.track_has_no_title);
            }
            titleText.setText(title);
          }
          //+
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistHeadingSpacer = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          //
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistHeadingSpacer != null) {
              artistHeadingSpacer.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistHeadingSpacer != null) {
              artistHeadingSpacer.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          //+
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumHeadingSpacer = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          //
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumHeadingSpacer != null) {
              albumHeadingSpacer.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumHeadingSpacer != null) {
              albumHeadingSpacer.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          //+
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearHeadingSpacer = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          //
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearHeadingSpacer != null) {
              yearHeadingSpacer.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearHeadingSpacer != null) {
              yearHeadingSpacer.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          //+
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastHeadingSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          //
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastHeadingSpacer != null) {
              shoutcastHeadingSpacer.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastHeadingSpacer != null) {
              shoutcastHeadingSpacer.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          //+
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionHeadingSpacer = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          //
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionHeadingSpacer != null) {
              descriptionHeadingSpacer.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore the saved scroll position once laid out
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionHeadingSpacer != null) {
              descriptionHeadingSpacer.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case TRACK_INFO_PROGRESS_DIALOG_ID: {
        // Preparing the progress dialog starts the fetch: live streams go to StreamInfoFetcher,
        // assets to AssetInfoLoader and other items to MetadataFetcher, and every path ends in
        // showTrackInfoDialog.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewFailedUrl(item.uri)) {
              // Remember current item for configuration changes handling
              this.pendingTrackItem = item;
              StreamInfoFetcher.TrackListener streamListener = new StreamInfoFetcher.TrackListener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                  showTrackInfoDialog(item, info);
                }
              };
              StreamInfoFetcher task = new StreamInfoFetcher(streamListener);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              // A stream whose uri equals lastFailedUrl skips the network and shows the item's own
              // data.
              showTrackInfoDialog(item, StreamInfo.empty());
            }
            break;
          }
          this.pendingTrackItem = item;
          // The loaded TrackInfo is not read; the dialog shows the item's own title and
          // description with empty stream info.
          TrackInfoCallback loader = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              showTrackInfoDialog(item, StreamInfo.empty());
            }
          };
          if (item.isAsset()) {
            AssetInfoLoader assetLoader = new AssetInfoLoader(loader);
            trackInfoTask = assetLoader;
            try {
              String assetName = item.uri;
              String folder = playlist.folder;
              // Asset names are relative to the playlist folder when one is set: folder "music"
              // and uri "a.mp3" open "music/a.mp3".
              if ((folder != null) && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
              }
              assetLoader.execute(getAssets().openFd(assetName));
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    showTrackInfoDialog(item, StreamInfo.empty());
                  }});
              }
            }
          } else {
            MetadataFetcher task = new MetadataFetcher(loader);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        } else {
          // Without a pending item, the progress dialog is just removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
              }});
          }
        }
        break;
      }
      default: {
        break;
      }
    }
  }
  //- Track info dialogs

  //+ Activity lifecycle
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and the list, restores dialog and menu state, reads the auto-play
    // request and starts obtaining the list; binding to the playback service waits for onStart.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio438520_activity_title);
    // The music_controls stub is inflated into the control strip; the six buttons found below all
    // report to onClick.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of View.NO_ID leaves the root id of the music_controls layout untouched, so
      // later lookups by R.id.music_controls still work.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // A fixed-size RecyclerView with a vertical LinearLayoutManager, kept in layoutManager for
    // saving and restoring the scroll position.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (labelResId == -1) {
      labelResId = AppInfo.getLabelResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch counts as restoring track info even when the info dialog itself was not
      // showing.
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // Read from the intent on every creation, including recreations, unlike autoPlayOnStart
      // below.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // A recreated activity, or one opened from the notification, does not auto-play from the top.
    autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
    // Unless the manager is already loading or expanding it, the list is either loaded or expanded
    // in the background when the resources allow it, or built synchronously from the resource arrays.
    if (!Audio438520_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable lists go through the manager in the background; other lists are built here from
      // the four resource arrays with the current modes and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio438520_track_types,
          R.array.Audio438520_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio438520/playlist_0";
        Playlist.PlaylistExpander loaded = builder.withTrackResources(this,
            R.array.Audio438520_track_files,
            R.array.Audio438520_track_titles,
            R.array.Audio438520_track_descriptions,
            R.array.Audio438520_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.mode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // With the manager busy, expandability is recomputed only for a fresh start, since a
      // recreated activity restored it from the saved state; the list itself arrives later by
      // broadcast.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio438520_track_types,
            R.array.Audio438520_track_files);
      }
      if (Audio438520_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies one.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.load(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStart() {
    super.onStart();
    playerSourceMode = PodcastPreferences.getSourceMode(this);
    // Binding uses a START intent with player type 0; BIND_AUTO_CREATE creates the service when it
    // is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("id.pritafen.lagubetawioffline.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so there is one registration per start.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
      filter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED");
      filter.addAction("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED");
      filter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // If the service is not connected yet this shows the no-track state; onServiceConnected
    // redraws once the binding completes.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning to an expandable list: a manager status of EXPANDED triggers a new expansion,
    // SAVED a reload with a one-day maximum age, and any other status nothing.
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio438520_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and player state are written on every pause, so they are kept even if
    // the activity is later killed in the background.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the dialog's live scroll offset is read from a view, and only while it is showing;
    // every other saved value comes from fields.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Only an expandable list is written to PLAYLIST_FILENAME, and not while the manager is
    // already saving or expanding it.
    if (playlistExpandable && !Audio438520_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // The bound service, or a bind still pending, is released in onStop to match the bind in
    // onStart. The cached views are cleared below so they are looked up again after the next start.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshMenu();
  }

  @Override
  public void onDestroy() {
    // The running fetch is cancelled and the service reference dropped before the superclass tears
    // the activity down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  //- Activity lifecycle

  //+ Controls and option menu
  @Override
  public void onClick(View view) {
    // Play hands our list to the service and sends its current index, or 0 without a list.
    // Previous and next go to the service only when it holds our list; otherwise they just move
    // our list's current index and redraw the rows.
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isCurrentTrackPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (viewId == R.id.next) {
        if (isCurrentTrackPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF, each change with a toast.
        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      } else if (viewId == R.id.indicator_repeat) {
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists; a progress request made before the menu
    // existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio items are checked from the getters, so the menu shows the saved modes.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // Refresh saves the scroll position before expanding, because the list is replaced when the
    // expansion broadcast arrives.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        // Share text prefers the service's now-playing title and appends a streamable item's uri;
        // without a service track it uses our list's current item, and empty text falls back to
        // the app label.
        String text = "";
        if ((audioService != null) && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0)
              && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isStreamable()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = (text.length() == 0)
            ? getString(R.string.listening_to,
                AppInfo.getLabel(this, labelResId))
            : text;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Items not handled above go to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }
  //- Controls and option menu

  //+ Receivers
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // isPlaying is computed against the old list before it is replaced: true when a service is
      // known and it either has no list or holds one equal to the old list. The modes are read
      // beforehand too, then written onto the new list.
      if ("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Service keeps playing from this list
        boolean isPlaying =
            !((audioService == null) ||
              ((audioService.getPlaylist() != null) &&
               !audioService.getPlaylist().isSamePlaylist(playlist)));
        // Keep track of current playlist settings
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio438520_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          // Restore from stored modes
          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;
          // The new list is reconciled with the service, shown, reflected in the indicators and
          // saved back, then handed to the service again when isPlaying was true.
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (isPlaying) {
            // Keep playlist instance in sync
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updatePlaybackUi();
          if ((audioService != null) &&
              isCurrentTrackPlaying() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            titleBlinker.start();
          }
        }
      } else if ("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so it is built from the resources instead.
        expandPlaylist();
      }
      else if ("id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a loaded list, except that it is not saved back here and the refresh
        // progress is hidden afterwards.
        boolean isPlaying =
            !((audioService == null) ||
              ((audioService.getPlaylist() != null) &&
               !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio438520_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.mode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // Get rid of refresh icon
        hideRefreshMenu();
      }
      else if (!"id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "id.pritafen.lagubetawioffline.Audio438520.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status acts, by hiding the refresh progress; PLAYLIST_SAVED
        // needs nothing. valueOf throws for a status name outside PlaylistStatus.
        String statusString = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING: {
              // Get rid of refresh icon
              hideRefreshMenu();
              break;
            }
            default: {
              break;
            }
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds our list, so playback of another list does
      // not touch these controls.
      if (!isCurrentTrackPlaying()) {
        return;
      }
      if ("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.STATE");
        // Preparing shows the pause button and zero time, Stopped resets progress and clears the
        // title unless it reads no_track, Playing redraws everything, Paused starts the blink;
        // every state then redraws the list rows.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showTitleNow();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            showTitleNow();
            if ((statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              setTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            showTitleNow();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            titleBlinker.start();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The seek position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes no_track; while the service is stopped, a non-empty
        // text turns into an empty title unless the title already reads no_track.
        if ((text != null) && (text.length() != 0)) {
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTitle(text);
        return;
      }
      if (!"id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED".equals(action)
          && "id.pritafen.lagubetawioffline.broadcast.ERROR".equals(action)) {
        // Errors replace the title with their message; TRACK_CHANGED needs no handling here.
        String message = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitle(message);
        }
      }
    }
  }
  //- Receivers

  // Brings the cache states of the list items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Every read in the background pass goes through this reference: the playlist, both services
     * and isCachedFileAvailable.
     */
    Audio438520 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.audioCacheService != null)) {
        // A downloaded flag stays set only while caching is enabled (storageAvailable) and the
        // cached file exists; QUEUED items are re-queued only while auto-download is enabled
        // (networkAvailable).
        boolean storageAvailable = CachePrefs.isCacheEnabled();
        boolean networkAvailable = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another list, the comparison item is AudioItem.empty(), so no
          // item is treated as current.
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // Example: a downloaded item whose file was deleted loses its flag; an item in
                // DOWNLOADED state without the flag gains it when the file exists, or drops to
                // NONE otherwise.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!isCurrent || !isCurrentItem)) {
                  // PLAYING or STREAMING on any item other than the service's current one is set
                  // to STOPPED.
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a service that is neither leaves it as set above.
              if (isCurrent && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only download flags are reconciled; playback states are left
          // alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isItemPresent(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Reports whether any cache entry was altered, which decides the redraw in onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only after an uncancelled pass that changed something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
