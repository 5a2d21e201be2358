/*
 * Drives the Radio252841 screen end to end through an AppHost. The first test registers the
 * screen's own station URLs, opens it from the launcher and waits for the playlist manager to
 * report SAVED. It then checks the listed titles, playback of a tapped row, the control strip, the
 * strip's state across a reopen, and the stop button. The second test saves a two-station list
 * itself and clears the in-memory one. It then checks the track info dialog for a station whose
 * status page a local HttpServer answers, and for one on a port nothing listens on.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio252841 screen opened from the launcher, with AudioService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252841Test {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own host and no app
     * state carries over.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Closing the host after every test, pass or fail, keeps one test's services and screens
        // out of the next.
        host.close();
    }

    /** Opens the screen from its row in the launcher and waits until its stations are listed. */
    private Activity openScreen() throws InterruptedException {
        // The class check fails fast if the titled launcher row opened some other activity.
        Activity screen = host.openFromLauncher(R.string.Radio252841_activity_title, 1);
        assertEquals(Radio252841.class, screen.getClass());
        return screen;
    }

    private RecyclerView stations(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the playlist service's last job has ended in status. */
    private void awaitStatus(PlaylistStatus status) throws InterruptedException {
        // Polls for up to 10 s: each pass sleeps 20 ms and calls host.runServices before reading
        // the status again. On timeout, the assertEquals below fails with the status last read.
        long end = System.currentTimeMillis() + 10000;
        while (Radio252841_PlaylistManager.readStatus(host.app) != status && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            host.runServices();
        }
        assertEquals(status, Radio252841_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void listsItsStationsThroughItsPlaylistServiceAndPlaysTheOneTapped() throws Exception {
        // Every URL the screen will list is given to host.addStation before the screen opens,
        // including the one row 1 plays below.
        for (String url : host.app.getResources().getStringArray(R.array.Radio252841_track_files)) {
            host.addStation(url);
        }
        Activity screen = openScreen();
        assertEquals(screen.getString(R.string.Radio252841_activity_title), screen.getTitle().toString());
        // No list was saved yet: the service built it from the arrays, and saves it.
        awaitStatus(PlaylistStatus.SAVED);
        String[] titles = host.app.getResources().getStringArray(R.array.Radio252841_track_titles);
        RecyclerView list = stations(screen);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }

        // Row 1 is tapped rather than row 0, so the check that the playing URI equals
        // track_files[1] also proves the tap maps the row index to the matching array entry.
        list.getChildAt(1).performClick();
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(host.app.getResources().getStringArray(R.array.Radio252841_track_files)[1],
                host.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(titles[1], text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper by 3500 ms covers 3 whole seconds, so the strip reads 0:03,
        // not 0:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen.findViewById(R.id.music_controls), R.id.time_current));

        // Closed while the station plays and opened again: the strip still shows it playing.
        host.back(screen);
        screen = openScreen();
        assertEquals(titles[1], text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The strip's stop button: no track, the play button, and the time back at 0:00.
        screen.findViewById(R.id.stop).performClick();
        host.runServices();
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    /**
     * Long-presses a station row and picks "Track info"; waits until the screen has removed its
     * progress dialog (3) and returns the track info dialog (2), if it shows one.
     */
    private Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        stations(screen).getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        return host.awaitTrackInfo(screen);
    }

    @Test
    public void trackInfoShowsTheServedStatusOfALiveStationAndAToastForAnUnreachableOne() throws Exception {
        // Port 0 lets the system pick a free loopback port; the saved playlist below embeds
        // whichever port it got.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Served for any /7.html request on this server. The assertions below show how these
            // comma fields reach the dialog: 5 as listeners, 7 as unique, 9 as peak, 100 as max,
            // 128 as bitrate, and the last field appended to the title after a blank line.
            byte[] body = "<html><body>5,1,9,100,7,128,Ondel-ondel</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binding and then closing at once leaves a port number with nothing listening. The second
        // station's fetch therefore fails, and trackInfo returns null for it.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        try {
            // A list the service saved earlier: a station on the server above, one on a closed port.
            Playlist saved = new Playlist.PlaylistExpander(Radio252841.class.getName(), "Radio252841/radio_playlist_5")
                    .addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                            "http://127.0.0.1:" + gone.getLocalPort() + "/stream"},
                            new String[] {"Gambang Kromong", "Tanjidor"}, new String[] {"Live", "Live"},
                            new String[] {"stream", "stream"})
                    .build();
            Radio252841_PlaylistManager.setCurrentPlaylist(saved);
            // The SAVE action with the FILENAME extra has the playlist manager write the current
            // playlist; awaitStatus then waits until that job reports SAVED.
            host.app.startService(new Intent("id.pritafen.lagubetawioffline.Radio252841.PlaylistManager.action.SAVE", null,
                    host.app, Radio252841_PlaylistManager.class)
                    .putExtra("id.pritafen.lagubetawioffline.PlaylistManager.extra.FILENAME", "Radio252841_playlist.json"));
            awaitStatus(PlaylistStatus.SAVED);
            // Clearing the in-memory playlist means the screen opened next has to take its list
            // from what was just saved.
            Radio252841_PlaylistManager.setCurrentPlaylist(null);

            Activity screen = openScreen();
            assertNull(trackInfo(screen, 1));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Asked again, the station that failed is not fetched: its title and description only.
            Dialog dialog = trackInfo(screen, 1);
            View info = dialog.getWindow().getDecorView();
            assertEquals("Tanjidor", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Live", text(info, R.id.description_text));
            dialog.cancel();

            // Row 0 is the station on the live server, so its dialog carries the served fields.
            dialog = trackInfo(screen, 0);
            assertTrue(dialog.isShowing());
            info = dialog.getWindow().getDecorView();
            assertEquals("Gambang Kromong\n\nOndel-ondel", text(info, R.id.title_text));
            assertEquals("Status: online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        } finally {
            // A delay of 0 closes the server at once, and the finally block runs it even when an
            // assertion above failed.
            server.stop(0);
        }
    }
}
