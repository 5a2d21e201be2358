/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. Playback state, position, title text and errors come back as local
 * broadcasts, which AudioServiceReceiver turns into UI updates. The playlist is either built
 * directly from resource arrays or loaded or expanded by the Radio252838_PlaylistManager service,
 * whose result broadcasts PlaylistManagerReceiver applies to the adapter and to the service.
 * onStart binds the service and registers the receivers, and onStop undoes both and saves an
 * expandable playlist. A per-track context menu opens track-info dialogs, shares tracks, sets
 * ringtone-type sounds after a two-stage permission flow, and sends cache download, delete and
 * progress actions.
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

public class Radio252838 extends AndromoActivity implements View.OnClickListener,
                                AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Resource id of the app label, or -1 until onCreate looks it up through AppInfo; the share
	 * actions use it for the fallback text when no track text can be built.
	 */
	int labelResId = -1;
	private static boolean firstRun = true;

	/**
	 * One checker shared by every instance; isParentReachable asks it whether the "material" theme
	 * is in use.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; track-info
	 * callbacks use it to touch dialogs and fields from there.
	 */
	private final Handler handler = new Handler();

	/**
	 * applyToolbarColor and onToolbarSwatchReady overwrite these three colors; the initial values
	 * last only until onCreate calls applyToolbarColor.
	 */
	private int toolbarSwatchColor;
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * Menu action (1 to 3) and row position carried across the permission dialogs and the settings
	 * round trip; -1 in both means nothing is pending, and every refusal, cancel or completion
	 * puts them back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Set only from playerConnection; every use is guarded against null because the binder may not
	 * have connected yet.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart does not request a second bind while the
	 * first is still in flight.
	 */
	private boolean serviceBinding = false;
	/**
	 * Filled only by cacheConnection; when it is null, the cache actions fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheControl cacheListener;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerSourceMode sourceMode = PlayerSourceMode.STREAM;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and restored
	 * from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the playlist manager rather than built in place.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	private Playlist playlist;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; cleared
	 * by whichever of onServiceConnected and setupRecyclerAdapter first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification; a recreated activity
	 * never auto-starts.
	 */
	private boolean autoStartPlayback;

	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Last text handed to setTrackTitle; saved in the instance state so the title survives
	 * recreation, and compared against the no_track string to decide whether a stop clears it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean shareMenuVisible = true;
	private Toast toast = null;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * The fields from here down hold the track-info dialog state; onSaveInstanceState writes them
	 * and onCreate reads them back, so an open dialog or a fetch in flight survives rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	/**
	 * Volatile because the stream-info callback may write it off the main thread; isNewFailedUrl
	 * compares against it so a URL that just failed is not fetched again.
	 */
	volatile String lastFailedUrl;
	TrackInfoLoader trackInfoTask;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * Next visibility the blinker gives the time view; flipped on every blink tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Receives the AudioService binder; on connect it reconciles this screen's playlist with the
	 * one the service already holds and then handles any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks below allow for
			// get() giving nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// updatePlaybackUi returns at once unless the service holds this screen's playlist, so
			// connecting to a service busy with another list leaves the controls as they are.
			updatePlaybackUi();

			// A service paused on this list makes the elapsed time blink, the same cue the
			// STATE_CHANGED broadcast gives for Paused.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Three cases follow: an empty service receives this playlist; a service already on
			// the same playlist lends its own instance, so rows show its current index and state;
			// a service on another list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance keeps one shared Playlist object, so index
					// changes the service makes show in the adapter without copying.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A track requested through the launch intent takes precedence over plain
				// auto-start. Both flags are cleared so the request fires only once, even if the
				// service reconnects. A list the service already plays, or holds paused, is not
				// restarted.
				boolean startable = audioService.isStopped() || !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (startable) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPlayback = false;
				}
				else if (autoStartPlayback) {
					if (startable) playTrackAt(0);
					autoStartPlayback = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is switched to the shared cache file first and then merges this
			// screen's own file into it; the order matters because the merge works on whichever
			// file is current.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio252838_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Drops every broadcast while the service holds another playlist, so a different screen's
	 * playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.STATE");

				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Preparing resets the seek bar and time to 0:00 and stops the blinker;
					// visibility is forced back on because the blinker may have left the time
					// hidden.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// onStop nulls seekBar, so a Stopped broadcast looks it up again before
					// resetting it.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared after a stop unless it already shows the no_track
						// text, which stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can show the new
				// playing or paused state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds, the same unit as getPosition; it sets the
				// seek bar directly and is formatted for the time view, e.g. 83000 goes through
				// TimeFormatter.format for display.
				if (seekBar != null) {
					int position = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("id.pritafen.lagubetawioffline.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; when the service is
				// stopped and a real title is showing, the incoming text is replaced by an empty
				// string so no stale title appears.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("id.pritafen.lagubetawioffline.broadcast.ERROR".equals(action)) {
				// A null error message leaves the current title in place.
				String message = intent.getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results; the playlist itself is passed through the manager's
	 * static getLoadedPlaylist slot, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// list; it is also true when the service holds no playlist at all.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always starts with repeat off and takes the shuffle mode saved
				// in preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252838_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = shuffleMode;

					// syncPlaylist must run before the adapter is set so the list opens on the
					// track the service is actually playing.
					syncPlaylist(playlist);

					setupRecyclerAdapter();
					savePlaylist();

					// Only a service that held no list or the same list is pointed at the new
					// instance; a service playing another list keeps it.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded from the saved file, the playlist is rebuilt from
				// the resource arrays instead.
				expandPlaylist();
			}
			else if ("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as PLAYLIST_LOADED except that no save is sent, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252838_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = shuffleMode;

					syncPlaylist(playlist);

					setupRecyclerAdapter();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; the STATUS extra must name a
				// PlaylistStatus constant for valueOf.
				String statusName = intent.getStringExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles the options menu; result stays false for the shuffle items and for repeat items when
	 * there is no playlist, so those also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				// The scroll position is saved first so setupRecyclerAdapter can return to it when
				// the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				result = true;
				break;

			case R.id.goto_current_track:
				// This item always answers with the no_current_track toast.
				Toast.makeText(Radio252838.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.share: {
				// The share text is chosen in order: the service's now-playing title plus the
				// stream URI, then this playlist's current item, then the app label; e.g. title T
				// with a streamable item at URI u gives listening_to(T) followed by a space and u.
				String currentTrack = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						currentTrack = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStreamable()) {
						if (currentTrack.length() > 0) {
							currentTrack += " ";
						}
						currentTrack += audioItem.uri;
					}
				}
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						currentTrack = buildNowPlayingText(audioItem);
					}
				}

				if (currentTrack.length() == 0) {
					currentTrack = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
				startActivity(shareIntent);
				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through startService with the service's stop action instead of
					// a direct call, the same path the stop button uses.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, decides auto-play, and
	 * obtains the playlist either directly from resources or through the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio252838_activity_title);

		// The radio control layout is inflated into the music_controls stub; with NO_ID the
		// inflated root keeps its own layout id instead of taking one from the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held and gets this activity as its click
		// listener; onClick tells them apart by view id.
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

		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view: later code reads its adapter without a null
		// check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1) {
			labelResId = AppInfo.getLabelResId(this);
		}
		// Becomes true when a track-info fetch was in flight at save time; like an open info
		// dialog, it forces a fresh playlist load below.
		boolean mustUpdateTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				mustUpdateTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launcher start gives true; a rotation (saved state present) or a start from the
		// notification gives false.
		autoStartPlayback = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Radio252838_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean isExpandable = Playlist.isExpandable(this,
					R.array.Radio252838_track_types, R.array.Radio252838_track_files);
			playlistExpandable = isExpandable;
			if (isExpandable) {
				needRefreshAction = true;

				// A saved playlist up to one day old (DateUtils.DAY_IN_MILLIS) is accepted; with
				// the info dialog involved the limit is 0, so only a fresh result counts.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || mustUpdateTrackInfo) {
					maxAgeMillisecs = 0L;
				}
				loadPlaylistService(maxAgeMillisecs);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio252838/radio_playlist_2";
				Playlist.PlaylistExpander trackExpander = expander.withTrackResources(this,
						R.array.Radio252838_track_files,
						R.array.Radio252838_track_titles,
						R.array.Radio252838_track_descriptions,
						R.array.Radio252838_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.mode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id here and in expandPlaylist, so both paths
				// yield the same id.
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// Only a fresh start recomputes these flags; a recreated activity already restored
			// them from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio252838_track_types, R.array.Radio252838_track_files);
				needRefreshAction = playlistExpandable;
			}

			// startRefreshAnimation only records the request if the menu does not exist yet.
			if (Radio252838_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to derive the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	private int displayRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched;
		// every other id goes to the superclass.
		Dialog dialog = null;
		switch (id) {
			// Both closing paths clear showingTrackInfo so the dialog is not reopened after
			// recreation.
			case 2:
				trackInfoView = LayoutInflater.from(Radio252838.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(DialogInterface dialogInterface) {
						        showingTrackInfo = false;
					        }
				        })
						.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the fetch and removes dialog 3, so the next showDialog(3)
				// creates it anew and onPrepareDialog starts a new fetch; with no task running the
				// cancel changes nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar when visible and removed from the menu
		// otherwise.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// With no refresh action the item is removed and refreshMenuItem nulled, so the spinner
		// methods do nothing.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the trackInfo fields; heading, line and text of a
		// section show only when its value is non-empty, e.g. an empty artist hides all three
		// artist views.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Set scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the text has just been set and the view has
						// not been laid out, so an immediate scrollTo could not reach the saved
						// offset.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		}
		else if (id == 3) {
			// Preparing dialog 3 is what starts the fetch: live streams ask for stream info,
			// assets read local metadata, other items fetch remote metadata.
			final AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// A URL that failed last time skips the network and shows the dialog with only
					// the title and description; e.g. stream u fails once, so lastFailedUrl
					// becomes u and the next request for u opens at once.
					if (isNewFailedUrl(trackItem.uri)) {
						trackInfoItem = trackItem;
						StreamInfoFetcher.TrackListener listener = new StreamInfoFetcher.TrackListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								// A null result marks this URL as failed; showTrackInfo still runs
								// so the progress dialog closes.
								if (info == null) {
									lastFailedUrl = trackItem.uri;
								}
								showTrackInfo(trackItem, info);
							}
						};
						StreamInfoFetcher task = new StreamInfoFetcher(listener);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
					else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else {
					trackInfoItem = trackItem;

					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// The callback may arrive off the main thread, so values are copied
							// into finals and all dialog work is posted to the handler; a missing
							// title falls back to the item's own title.
							final String title = info != null ? info.getTitle() : null;
							final String artist = info != null ? info.artist : null;
							final String album = info != null ? info.album : null;
							final String year = info != null ? info.year : null;
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						// Asset paths are prefixed with the playlist folder, e.g. folder music and
						// uri a.mp3 open music/a.mp3; an empty or null folder leaves the uri
						// unchanged.
						AssetInfoLoader task = new AssetInfoLoader(listener);

						trackInfoTask = task;

						try {
							String uri = trackItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						}
						catch (IOException ex) {
							// If the asset cannot be opened, the task fields are cleared and a
							// toast names the track; the progress dialog stays until the user
							// cancels it.
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showToast(getString(R.string.audio_unable_to_get_metadata, trackItem.title));
									}
								});
							}
						}
					}
					else {
						MetadataFetcher task = new MetadataFetcher(listener);

						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showToast(getString(R.string.audio_unable_to_get_item));
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		// The field is cleared before cancelling so nothing reading trackInfoTask sees a task
		// being torn down.
		if (trackInfoTask != null) {
			TrackInfoLoader task = trackInfoTask;
			trackInfoTask = null;
			task.cancel(true);
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the "material" theme is in use.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio252838_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int toolbarColor) {
		// -1 means no title color came from the swatch; then the control background is left alone
		// and only the toolbar color is applied.
		if (titleColor != -1) {
			toolbarSwatchColor = titleColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	private void applyToolbarColor(int color) {
		// -1 derives a contrast color from the toolbar theme; if that theme attribute is absent,
		// toolbarColor keeps its previous value.
		if (color == -1) {
			int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, styleId));
				toolbarColor = color;
			}
		}
		else {
			toolbarColor = color;
		}

		toolbarAccentColor = toolbarColor;
		int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), toolbarColor);
		}

		// Play, pause, stop, the track title and the elapsed time are all tinted with the same
		// toolbarColor.
		int playColor = toolbarColor;
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}

		int accentColor = playColor;
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding, so a write in progress is not overlapped.
		if (playlistExpandable && !Radio252838_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Any cache sync in flight is cancelled so it does not post results to a stopped screen.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is reset together with serviceBound so the next onStart binds again. A bind
		// still pending is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver is unregistered and nulled so onStart registers exactly one fresh
		// instance.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped; setTrackTitle, setTimeText and the Stopped handler look them
		// up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The source mode is re-read on every start, so a change made elsewhere applies when the
		// user returns.
		sourceMode = PodcastPreferences.getSourceMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 3 travel in the bind intent.
			Intent playerIntent = new Intent("id.pritafen.lagubetawioffline.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers go on the local broadcast manager, so only broadcasts sent within
		// this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED");
			filter.addAction("id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED");
			filter.addAction("id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED");
			filter.addAction("id.pritafen.lagubetawioffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date on return; it does nothing until the service is bound and
		// holds this playlist.
		updatePlaybackUi();
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
		// the URI for streamable items; e.g. title Song, artist A, year 1999 and no album give
		// Song (A, 1999).
		String result = "";

		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;

			String artistName = audioItem.artist;
			String albumName = audioItem.album;
			String releaseYear = audioItem.year;
			boolean hasArtistName = artistName != null && artistName.length() > 0;
			boolean hasAlbumName = albumName != null && albumName.length() > 0;
			boolean hasReleaseYear = releaseYear != null && releaseYear.length() > 0;
			// The parentheses appear only when at least one detail exists, so a bare title is used
			// as is.
			if (hasArtistName || hasAlbumName || hasReleaseYear) {
				title += " (";
				if (hasArtistName) {
					title = title + artistName;
					if (hasAlbumName) {
						title += ", " + albumName;
					}
					if (hasReleaseYear) {
						title += ", " + releaseYear;
					}
				}
				else if (hasAlbumName) {
					title += albumName;
					if (hasReleaseYear) {
						title += ", " + releaseYear;
					}
				}
				else if (hasReleaseYear) {
					title += releaseYear;
				}
				title += ")";
			}

			if (audioItem.isStreamable()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}

			result = title;
		}
		else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			// Without a title the URI is used alone; with neither, the result is listening_to with
			// an empty argument.
			result = audioItem.uri;
		}

		return getString(R.string.listening_to, result);
	}

	private void savePlaylist() {
		Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.SAVE", null, this, Radio252838_PlaylistManager.class);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252838_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE request starts, so
		// it is there when the service handles the action.
		Radio252838_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The row position becomes the item id and the action the group id; onContextItemSelected
		// reads both back. Invalid positions get no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the ringtoneAllowed flag and a device with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackSelected(final int position) {
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play always hands this playlist to the service and starts at its current index, or 0
			// when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			// Previous and next go to the service only when it holds this list; otherwise only the
			// local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the saved mode
			// and shows a toast for the new state.
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The saved mode is the current one; a missing key reads as OFF.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			// Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
			// OFF.
			switch (repeatMode) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 marks an item that belongs to no row and is
		// left to the superclass.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 and 19 work on the cache, 14
		// and 15 play, 16 and 17 pause and stop, 18 rewinds; any other group goes to the
		// superclass.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// System-settings write access is checked first; without it the user is sent
					// to the settings screen, and onActivityResult resumes with the stored type
					// and position.
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					// A missing playlist or item produces a toast and no share intent.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String currentTrack = buildNowPlayingText(audioItem);
							if (currentTrack.length() == 0) {
								currentTrack = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// trackInfoItem to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded; without a
					// bound cache service the request goes by intent with autoplay off.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;

			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next, so
						// Android does not merge the play and load intents with earlier ones that
						// match them.
						int requestCode = RequestCodes.next();
						Playlist thisPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent intent = new Intent("id.pritafen.lagubetawioffline.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", position);
						intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null) {
							intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_MANAGER_PREFIX", Radio252838_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("id.pritafen.lagubetawioffline.extra.TITLE", trackTitle);
						}

						// The pending LOAD intent travels inside the PLAY intent along with the
						// manager's action prefix.
						Intent loadIntent = Radio252838_PlaylistManager.createLoadIntent(this,
								"Radio252838_playlist.json");
						int pendingIntentRequestCode = RequestCodes.next();
						PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
								pendingIntentRequestCode, loadIntent, 0);
						intent.putExtra("id.pritafen.lagubetawioffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

						// The PLAY intent is wrapped as a PendingIntent and handed to the cache
						// service, to be sent with autoplay on once the download completes.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("id.pritafen.lagubetawioffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
						}
						else {
							Toast.makeText(Radio252838.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 14:
			case 15:
				// Both groups simply start the chosen row.
				playTrackAt(position);
				break;

			case 16:
				// Pause and stop act only when the service is on this list and the row is its
				// current one, so a menu on this screen never controls another list's playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio252838.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio252838.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean postedUpdate = false;
					// Rewinding the current track of this list seeks the service to 0 and resets
					// its stored cache progress; any other row has only its stored progress reset,
					// which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
						}
						postedUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
						postedUpdate = true;
					}

					if (postedUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Without a bound cache service the delete goes by intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("id.pritafen.lagubetawioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("id.pritafen.lagubetawioffline.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling a download needs the bound cache service; with none, nothing happens.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed, even when its conditions stopped it
		// from acting.
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so setupRecyclerAdapter can restore it.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For manager-driven playlists: an EXPANDED status expands again, a SAVED status reloads
		// with the one-day limit; any other status sends nothing.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Radio252838_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {			// Modify System Settings
			// The settings screen returns no usable result, so write access is checked directly;
			// if granted, the stored action carries on to the storage permission step.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item of a fetch in flight is saved so onCreate can force a fresh playlist load and
		// the fetch can be retried.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog so the description reopens where the user
		// left it.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu action 1 to 3 passed by setSoundWithPermission; it maps to
		// sound types 1, 2 and 4 as there.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionItem, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared whatever the outcome, including requests handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android M write access is granted at install, so the check always passes there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void setTrackAsSound(final int position, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, telephony for a ringtone; each failure shows its own toast and starts nothing.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the sound
					// type, and reports back through the SetRingtoneService broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setSoundWithPermission(int type, int position) {
		// The action is stored first so the permission callbacks can resume it later.
		pendingPermissionType = type;
		pendingPermissionItem = position;

		// Without storage permission the request is made, after a rationale dialog if Android asks
		// for one, and the method returns with the action still pending.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio252838.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;

									case DialogInterface.BUTTON_NEUTRAL:
									default:
										pendingPermissionType = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			}
			else {
				// The menu action doubles as the request code, which onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}

		// Menu types 1..3 map to ringtone, notification and alarm sound types 1, 2 and 4
		switch (type) {
			case 1:
				setTrackAsSound(position, 1);
				break;

			case 2:
				setTrackAsSound(position, 2);
				break;

			case 3:
				setTrackAsSound(position, 4);
				break;

			default:
				break;
		}

		// With permission already held, the sound is set at once and nothing stays pending.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
               .setMessage(message)
			   .setPositiveButton(android.R.string.ok, listener)
			   .setNegativeButton(android.R.string.cancel, listener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}

	/**
	 * Request code 50 must match the check in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int position) {

		pendingPermissionType = type;
		pendingPermissionItem = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app
								// itself.
								writeSettingsIntent.setData(Uri.parse("package:id.pritafen.lagubetawioffline"));
								startActivityForResult(writeSettingsIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private String getSoundTypeName(int type) {
		int resId;
		// Takes sound types, not menu actions: 4 gives alarm_sound, 2 notification_sound, 1
		// ringtone; any other value throws, so menu action 3 must be mapped to 4 first.
		switch (type) {
			case 4:
				resId = R.string.alarm_sound;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 1:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			// The mode is applied to this playlist and to the service's playlist, which may be a
			// different list, then saved as the default.
			playlist.mode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.mode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so getPlaylistMode sees the new value at once.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu calls pass null and show no toast; indicator taps pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service gets the mode through its own setter, and the local playlist keeps a
			// copy.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean cachedFileExists(String filePath) {
		// False when no cache service is bound or the path is empty; otherwise the service maps
		// the name to a file path that is checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getCachedFilePath(filePath)).exists();
	}

	/**
	 * Reconciles the cache records for every row with the files on disk and, when a service is
	 * bound, with what it is playing; doInBackground returns a Boolean telling onPostExecute
	 * whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Radio252838 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false unless some record was rewritten, which limits redraws to real changes.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean inSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, a placeholder item stands in for the
					// current track.
					AudioItem currentTrack = inSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop also stops when the task is cancelled, as onStop does.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

							if (activity.audioCacheService.isItemPresent(uri)) {
								// A kept file that is missing on disk is no longer marked as downloaded
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in the DOWNLOADED state without the flag gets the
									// flag if its file exists with caching on, and is reset to
									// NONE otherwise; both count as a change.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the record fetched before any rewrite
								// above, so a reset made in this pass is not seen here.
								CacheItem.CacheState state = cacheItem.state;

								// Queued items are downloaded when automatic download is enabled
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								// Items no longer being played are marked as stopped
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING becomes STOPPED
									// unless it is the service's current item on this list.
									if (!inSamePlaylist || !isCurrentTrack) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; a stopped service leaves its record
							// as set above.
							if (inSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemState(uri, state);
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Update the status for all items
					int size = activity.playlist.size();
					// Without a service only the file checks run; playback states are left
					// untouched.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isItemPresent(uri)) {
								// A kept file that is missing on disk is no longer marked as downloaded
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean changed = (Boolean)result;

			// A cancelled task or an unchanged cache leaves the rows as they are.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio252838));
		}
		else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved by saveScrollPosition, or the top when nothing was saved.
		restoreScrollPosition();

		// Auto-play here mirrors onServiceConnected: whichever runs with both playlist and service
		// present takes the request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A service playing, or paused on this same list, is not restarted; e.g. a service
				// paused on another list does switch to this one.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoStartPlayback) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			// Auto-start is dropped here even when it did not start anything.
			autoStartPlayback = false;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio252838_PlaylistManager.class);

		// The manager's slot is seeded with a playlist carrying the name, id and modes but built
		// without the track arrays; the service receives the arrays by resource id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio252838/radio_playlist_2";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.mode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist loadedPlaylist = expander.build();
		Radio252838_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252838_track_files);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252838_track_titles);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252838_track_descriptions);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252838_track_types);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252838_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not.
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private void loadPlaylistService(long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
		// expandPlaylist.
		Intent intent = new Intent("id.pritafen.lagubetawioffline.Radio252838.PlaylistManager.action.LOAD", null, this, Radio252838_PlaylistManager.class);
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252838_playlist.json");
		intent.putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		// The saved mode comes first, as on the audio screens; a missing key reads as SEQUENTIAL.
		Playlist.PlaylistMode mode = Playlist.PlaylistMode.valueOf(
				getAudioPreferences().getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.mode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clearing the flag also cancels a spinner requested before the menu was created.
		startProgressWhenReady = false;
	}

	private boolean isNewFailedUrl(String url) {
		// A null URL counts as not new, so the dialog opens with empty stream info and no fetch.
		return url != null && !url.equals(lastFailedUrl);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task fields are cleared at once, possibly off the main thread; the dialog work is
		// posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String description;
					// StreamInfo.empty() is compared by identity, so only that exact instance
					// counts as empty and yields no status text.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, two line
						// separators and the song title; otherwise the item title alone.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The status text lists online state, current and unique listeners, peak,
						// maximum and bitrate, one per line, and is shown in the shoutcast
						// section.
						description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						description += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineSeparator;
						description += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + lineSeparator;
						description += getString(R.string.metadata_max_listeners,
								info.maxListeners) + lineSeparator;
						description += getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						description = "";
					}

					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			// The index is set first so the adapter and the service both see the new current
			// track.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item is read through the adapter; with no adapter, no item or no service nothing is
		// sent.
		AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio252838.this,
					audioService.getClass());
			intent.putExtra("id.pritafen.lagubetawioffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi fetch the title from
			// the service.
			trackTitleView = null;

			// When not bound, the PLAY intent itself is used to bind, and onServiceConnected later
			// updates the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds this same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void syncPlaylist(Playlist sourcePlaylist) {
		if (audioService != null && sourcePlaylist != null) {
			// When the service holds a different instance of the same playlist, its current track
			// is carried over to the new instance; a service on another list makes the method
			// return without handing anything over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.prepareComparison();

				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {
						return;
					}
					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the item is searched for in the new list, first as
					// an item, then by URI, e.g. current item X at index 3 and found at 5 in the
					// new list gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = sourcePlaylist.indexOf(audioItem);
							if (index == -1) {
								index = sourcePlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (sourcePlaylist.isValidIndex(index)) {
						sourcePlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied even when the index could not be matched.
				sourcePlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached for an empty service or a matching playlist, so the service ends up holding
			// the new instance.
			audioService.setPlaylist(sourcePlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlaybackUi() {
		// Nothing changes while the service is unbound or holds another list.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			// The title is refreshed only when no title view is cached, which is the case after
			// onStop or playTrackAt.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int millisReached = audioService.getPosition();
			String timeString = null;
			// A position of -1 means none is known and shows as 0:00.
			if (millisReached != -1) {
				timeString = TimeFormatter.format(millisReached);
			}
			setTimeText(timeString != null ? timeString : "0:00");
			// While playing, progressUpdater is scheduled one second later and then reschedules
			// itself.
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible.
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			int position = visiblePosition == -1 ? 0 : visiblePosition;
			// getPreferences is private to this activity, so these keys do not mix with the shared
			// audio preferences.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playerState;
						// playerState and currentTrack are written alongside the row; only
						// listIndex is read back by restoreScrollPosition.
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// A missing key restores to the top row.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible: pause only when playing and the service holds
		// this list.
		boolean isCurrentlyPlayingTrack = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentlyPlayingTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentlyPlayingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs every second while the service plays; once it stops playing the chain ends, and
			// updatePlaybackUi starts a new one.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is handed to the seek bar as is and shows 0:00 as text.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The next tick is posted on the seek bar when present, otherwise on the time
					// view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the elapsed time between visible and invisible; started when playback
	 * pauses, and stopped on Preparing, Playing and Stopped, which also make the time visible
	 * again.
	 */
	private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so a new message replaces the current one instead of queueing
			// behind it; empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
