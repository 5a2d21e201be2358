/*
 * Runs one set of user-level checks against each audio screen listed in screens, each row giving
 * the screen's class name, asset folder, launcher title and its three string arrays. Before each
 * test a new AppHost is built and every track of the folder is registered with the shadow player
 * as 10 seconds long. Tests open the screen through the launcher, act with clicks, long presses
 * and menu picks, let host.runServices deliver what the screen started, then check AudioService's
 * state and the screen's views. tearDown closes the host, so no activity or service outlives a
 * test.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The two audio screens, opened from the launcher and driven as a user would, with AudioService
 * bound. Their tracks are the asset sounds of each screen's folder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Every asset track is 10,000 ms: the seek bar's maximum must equal it, and a seek to 4,000 ms
     * shows as 0:04 (4,000 / 1,000 = 4 seconds, 0 minutes).
     */
    private static final int TRACK_MS = 10000;

    /**
     * {0} puts the screen's class name into each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio438520", "Audio438520/playlist_0", R.string.Audio438520_activity_title,
                        R.array.Audio438520_track_files, R.array.Audio438520_track_titles, R.array.Audio438520_track_descriptions},
                {"Audio438625", "Audio438625/playlist_1", R.string.Audio438625_activity_title,
                        R.array.Audio438625_track_files, R.array.Audio438625_track_titles, R.array.Audio438625_track_descriptions},
        });
    }

    private final String screenClass;
    private final String folder;
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private AppHost host;
    private String[] files;
    private String[] titles;
    private String[] descriptions;

    public AudioScreensTest(String screenClass, String folder, int titleRes, int filesRes, int titlesRes, int descriptionsRes) {
        this.screenClass = screenClass;
        this.folder = folder;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
    }

    @Before
    public void tellThePlayerTheAssets() throws IOException {
        // A new host per test gives each test its own AudioService.
        host = new AppHost();
        files = host.app.getResources().getStringArray(filesRes);
        titles = host.app.getResources().getStringArray(titlesRes);
        descriptions = host.app.getResources().getStringArray(descriptionsRes);
        // Index i names one track in all three arrays, in the order the rows are checked.
        for (String file : files) {
            // Registered under the folder path, so the player knows the asset the screen opens for
            // that row.
            host.addAsset(folder + "/" + file, TRACK_MS);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Activity open() throws InterruptedException {
        // Waits until as many rows as titles are laid out.
        Activity screen = host.openFromLauncher(titleRes, titles.length);
        // Checks that the launcher row led to this parameter's screen and not to another.
        assertEquals(screenClass, screen.getClass().getSimpleName());
        return screen;
    }

    private RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // A click may start services; their intents are delivered before the caller checks
        // anything.
        host.runServices();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with the given text. */
    private void contextMenu(Activity screen, int row, int entry) {
        // The long press shows an AlertDialog list; entries are matched by text, so their order
        // does not matter.
        rows(screen).getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(entry).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Runs the work the chosen entry posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItsAssetTracksAndPlaysTheOneTapped() throws InterruptedException {
        Activity screen = open();
        RecyclerView list = rows(screen);
        // Every track has a laid-out row, in array order.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.row_description));
        }

        // Row 1 rather than 0, so the checks can tell the tapped row from the first.
        list.getChildAt(1).performClick();
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        // Playing a row also loads the screen's folder as AudioService's playlist.
        assertEquals(folder, host.audioService.getPlaylist().folder);
        assertEquals(files[1], host.audioService.getCurrentItem().uri);
        assertEquals(titles[1], text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // reopened from the launcher, the screen leaves the track that plays
        host.back(screen);
        open();
        assertTrue(host.audioService.isPlaying());
        assertEquals(files[1], host.audioService.getCurrentItem().uri);
    }

    @Test
    public void aScreenStoppedBeforeTheServiceAnswersLetsItsBindGo() throws Exception {
        // Zero means stopping the screen released its bind although the connection was never made.
        assertEquals(0, host.bindsLeftByAQuickStop(screenClass));
    }

    @Test
    public void seekBarMovesThePlayerAndNextAndPrevChangeTheTrack() throws InterruptedException {
        Activity screen = open();
        rows(screen).getChildAt(0).performClick();
        host.runServices();

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        // Called as the user's own drag (fromUser true); the position check allows for up to 100
        // ms of playback after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.audioService.getPosition() >= 4000 && host.audioService.getPosition() < 4100);
        // 4,000 ms formats as 0:04.
        assertEquals("0:04", text(screen.findViewById(R.id.music_controls), R.id.time_current));

        // From track 0, next goes to 1 and prev back to 0, and playback goes on through both.
        tap(screen, R.id.next);
        assertEquals(files[1], host.audioService.getCurrentItem().uri);
        assertEquals(titles[1], text(screen.findViewById(R.id.music_controls), R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals(files[0], host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() throws InterruptedException {
        Activity screen = open();
        rows(screen).getChildAt(0).performClick();
        host.runServices();
        View time = screen.findViewById(R.id.time_current);

        tap(screen, R.id.pause);
        // Visibilities seen at four half-second steps; two distinct values mean the label toggled
        // while paused.
        Set<Integer> shown = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        assertEquals(2, shown.size());

        // After resuming, every sample must be VISIBLE.
        tap(screen, R.id.play);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchTheModesAndTheirIcons() throws InterruptedException {
        Activity screen = open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The tint in the starting, sequential mode, to compare with once shuffle is on.
        Object sequentialTint = shuffle.getColorFilter();

        // One tap switches to SHUFFLE and changes the tint.
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertNotEquals(sequentialTint, shuffle.getColorFilter());

        // Repeat steps to ONE_TRACK, then to ALL_TRACKS, each with its own icon resource.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws InterruptedException {
        Activity screen = open();
        // Asks for the info of row 1, then waits until the progress dialog is gone.
        contextMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog dialog = host.awaitTrackInfo(screen);
        assertTrue(dialog.isShowing());
        View info = dialog.getWindow().getDecorView();
        // The shipped tones carry no tags: the dialog shows the track's own title.
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(descriptions[1], text(info, R.id.description_text));
    }

    @Test
    public void notificationSoundAsksForWriteSettingsThenSetsTheTrack() throws InterruptedException {
        // The device has its shared storage mounted; the app may not write the system settings yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED for write-settings makes the screen ask before it can set the sound.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        // Accepting opens the system page for this app's write-settings permission.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // The user allows it on the settings page (and storage access when asked).
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Storage permission is granted too, before the result comes back.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from the settings page lets the screen go on with setting the sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.runServices();
        long end = System.currentTimeMillis() + 10000;
        Uri sound;
        // The sound may be set from a background task, so this polls for up to ten seconds.
        while ((sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(sound);
        // The default notification sound must point at a media entry titled as track 0.
        android.database.Cursor row = screen.getContentResolver().query(sound,
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(titles[0], row.getString(0));
        row.close();
    }

    @Test
    public void shareSendsTheTrack() throws InterruptedException {
        Activity screen = open();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to filled in with row 1's title.
        assertEquals(screen.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
