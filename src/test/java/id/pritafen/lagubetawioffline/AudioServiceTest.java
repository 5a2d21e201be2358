package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService with the intents the screens send and reads the local broadcasts their
 * AudioServiceReceiver reads. The two tracks are the asset sounds of Audio438520's list.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "id.pritafen.lagubetawioffline.";
    private static final int TRACK_MS = 1000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;

    @Before
    public void bindAndHandOverTheList() throws IOException {
        // The shadow player knows an asset descriptor by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(asset("tone_a.wav"), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowMediaPlayer.addMediaInfo(asset("tone_b.wav"), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bindIntent = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bindIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bindIntent)).serviceRef.get();

        Playlist playlist = new Playlist.PlaylistExpander(P + "Audio438520", "Audio438520/playlist_0")
                .withTrackResources(context, R.array.Audio438520_track_files, R.array.Audio438520_track_titles,
                        R.array.Audio438520_track_descriptions, R.array.Audio438520_track_types)
                .build();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setAutoStart(false);
    }

    private DataSource asset(String file) throws IOException {
        AssetFileDescriptor descriptor = context.getAssets().openFd("Audio438520/playlist_0/" + file);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        descriptor.close();
        return source;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private int count(String broadcast) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void playsTheFirstTrackThenMovesOnAtCompletionAndStopsAfterTheLast() {
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(0, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("Tone A", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(TRACK_MS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio438520", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        int trackChanges = count("TRACK_CHANGED");

        play(TRACK_MS);
        assertEquals(trackChanges + 1, count("TRACK_CHANGED"));
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        play(TRACK_MS);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        int trackChanges = count("TRACK_CHANGED");

        play(TRACK_MS + 100);
        assertEquals(trackChanges, count("TRACK_CHANGED"));
        assertEquals("Tone A", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(100, service.getPosition());
    }

    @Test
    public void pauseThenStop() {
        send(service.getPlayAction(), 0);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSourceThatFailsToPrepareGivesAnError() throws IOException {
        ShadowMediaPlayer.addException(asset("tone_b.wav"), new IOException("unreadable"));

        send(service.getPlayAction(), 1);

        assertEquals("Unable to play Tone B", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
