/*
 * Keeps one MediaPlayer at a time: playTrack releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. Commands, completion and errors all go
 * through setState, which copies the state into the playlist, broadcasts STATE_CHANGED and adjusts
 * the foreground notification. The Playlist object is shared with the bound screen, so index and
 * state changes made here show there directly. The static runningService lets playlist managers
 * swap in a reloaded list without binding.
 */
package id.pritafen.lagubetawioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service of every screen. A screen binds to it (action audio.action.START), hands it
 * its Playlist and starts it with the get*Action() actions; it plays the list's items with a
 * MediaPlayer and reports through local broadcasts. While it plays it runs in the foreground with
 * a notification. The playlist managers hand it a freshly loaded list through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent by constant name in the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "id.pritafen.lagubetawioffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "id.pritafen.lagubetawioffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "id.pritafen.lagubetawioffline.audio.action.STOP";
    private static final String ACTION_NEXT = "id.pritafen.lagubetawioffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "id.pritafen.lagubetawioffline.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "id.pritafen.lagubetawioffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "id.pritafen.lagubetawioffline.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "id.pritafen.lagubetawioffline.extra.TITLE";
    private static final String EXTRA_STATE = "id.pritafen.lagubetawioffline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "id.pritafen.lagubetawioffline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "id.pritafen.lagubetawioffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "id.pritafen.lagubetawioffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "id.pritafen.lagubetawioffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "id.pritafen.lagubetawioffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "id.pritafen.lagubetawioffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "id.pritafen.lagubetawioffline.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null. */
    static AudioService runningService;

    /** The list being played, or null. */
    Playlist playlist;

    /** Player type of the last request (3 = radio screens, 0 = audio screens); sent with STATE_CHANGED. */
    public int playerType;

    /**
     * When true, setPlaylist starts the list's current track straight away.
     */
    private boolean autoStart;
    private MediaPlayer player;
    /**
     * Stopped until a track is first prepared; setState copies every change into
     * playlist.playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept while paused, so that PLAY on the same item resumes it instead of preparing it again.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A playlist manager has read a list from its file. The running service takes it when it plays
     * the same list, staying on its current track.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Read once into a local, so the check and the use below see the same instance.
        AudioService service = runningService;
        // Only a list that isSamePlaylist matches is taken over; any other list is left to its own
        // screen.
        if (service != null && service.playlist != null && playlist.isSamePlaylist(service.playlist)) {
            AudioItem current = service.playlist.getCurrentItem();
            // Moves the index to where the playing uri now sits in the new list. For example, a
            // track that moves from position 2 to 4 sets index 4. When nothing is current, the
            // index becomes -1.
            playlist.setCurrentIndex(current != null ? playlist.indexOfUri(current.uri) : -1);
            // Only the reference is swapped; the player carries on with its current track.
            service.playlist = playlist;
        }
    }

    /**
     * A playlist manager has expanded a list into playlist, which it is about to broadcast. As on
     * load, the running service takes it when it plays the same list.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so it is non-null only while an instance exists.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance keeps the player's
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can change the player type; a bind intent without the extra keeps the previous
        // value, initially 0.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, in which case no action runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE does nothing unless the player is Playing, so a pause while Preparing is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            if (state != PlaybackState.Stopped) {
                stopPlayback();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // Steps the list first and then plays whatever index the list now points to.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex(), null);
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex(), null);
            }
        }
        // START_NOT_STICKY means the service is not recreated after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources. Clearing runningService stops the static hooks from
        // targeting this instance.
        releasePlayer();
        runningService = null;
        super.onDestroy();
    }

    /**
     * Plays the track TRACK_INDEX (default: the list's current one) of the list handed over
     * before. A paused track asked for again resumes; TITLE, when given, is the now-playing text.
     */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the list's current index is used, for example when PLAY comes from
        // the notification button.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        // The player still holds the paused track, so resuming needs no new prepare. A different
        // index, or any other state, prepares the track again.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else if (item != null) {
            playTrack(index, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Starts preparing track index of the playlist: an asset from the list's folder, anything
     * else by its URL. onPrepared starts it.
     */
    private void playTrack(int index, String title) {
        // The old player is released first, so two players never sound at once.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED is sent only when the uri differs, so replaying the same track does not
        // send it; it goes out before the Preparing state.
        if (!AudioItem.areSame(item, currentItem)) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        currentItem = item;
        // A title passed in takes precedence over the item's own title.
        nowPlayingText = title != null ? title : item.title;
        setState(PlaybackState.Preparing);
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds a partial wake lock while it plays, keeping the CPU running with the
        // screen off; this needs the WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is folder + "/" + uri. For example, folder "audio" and uri
                // "a.mp3" give "audio/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Prepares without blocking the calling thread; success arrives in onPrepared and
            // failure in onError.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from openFd or setDataSource ends playback and sends ERROR.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again; otherwise the list moves on in its play order (shuffled in
     * SHUFFLE mode), and playback stops after the last track unless the list repeats ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // start() after the end plays the track again from its beginning
            mp.start();
            return;
        }
        // Remembered so an index that next left unchanged can be taken as the end of the list.
        int index = playlist.getCurrentIndex();
        // The repeat of a single track is handled above, so this step is the same as a manual one.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // ALL_TRACKS keeps playing even when the index did not move, so for example a one-track
        // list loops.
        if (playlist.getCurrentIndex() != index || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            playTrack(playlist.getCurrentIndex(), null);
        }
        else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position in milliseconds once the seek has finished.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    /** Stops after a track could not be played and sends ERROR with a message naming it. */
    private void fail() {
        // Built before stopPlayback clears nowPlayingText, so the message still names the track.
        String message = getString(R.string.audio_player_error, nowPlayingText);
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        // Clearing currentItem means the next PLAY prepares the track afresh instead of resuming
        // it.
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // While a screen is still bound, stopSelf does not destroy the service, and the service
        // keeps its playlist.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // This is the field AudioListAdapter reads to mark the playing row.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Foreground with the notification while preparing or playing; paused keeps it, stopped removes it. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true removes the notification along with the foreground state.
            stopForeground(true);
        }
        else if (state == PlaybackState.Paused) {
            // false leaves the service in the background but keeps the notification, which notify
            // then replaces with the version showing the play button.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
        else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** The track title, pause (or play) and stop; a tap opens the screen that owns the list. */
    private Notification buildNotification() {
        Intent screenIntent = new Intent();
        // playlist.id is used as the class name of the screen to open. This is built only while
        // Preparing, Playing or Paused, and all of these follow playTrack, which needs a playlist.
        screenIntent.setClassName(this, playlist.id);
        // SINGLE_TOP reuses the screen if it is already on top, and the fromNotification extra
        // tells it where the tap came from.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        screenIntent.putExtra("fromNotification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio_player)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_player_play),
                    getActionIntent(ACTION_PLAY));
        }
        else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_player_pause),
                    getActionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop),
                getActionIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent getActionIntent(String action) {
        // Every action uses request code 0. They stay separate PendingIntents because Intent
        // equality compares actions.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    /**
     * The action getters let screens build start intents without copying the strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list that PLAY, NEXT and PREVIOUS act on; with auto-start it plays at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-start happens only when the list has a current item.
        if (autoStart && playlist.getCurrentItem() != null) {
            playTrack(playlist.getCurrentIndex(), null);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track being played, "" when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The item being played, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track is loaded (playing or paused). */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The loaded track is a live stream: it has no duration and does not seek. */
    public boolean isStreaming() {
        // currentItem is non-null whenever hasTrack is true: playTrack sets it before preparing,
        // and only stopPlayback clears it.
        return hasTrack() && currentItem.type.isLiveStream();
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // The player is non-null in both Playing and Paused, so no null check is needed.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() && !isStreaming() ? player.getDuration() : -1;
    }

    /** Seeks the loaded track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int ms) {
        if (hasTrack() && !isStreaming()) {
            // The seek runs asynchronously; onSeekComplete broadcasts the new position.
            player.seekTo(ms);
        }
    }
}
