/*
 * Drives the launcher and the Radio252838 screen through AppHost as a user would, while a local
 * HTTP server answers every web request. /stations.pls is built on each request from the volatile
 * titles array, so a test can change titles and refresh to get a longer list. /7.html returns a
 * status page only for requests addressed to port 8000. Tests tap rows, buttons and menu items,
 * let the services run, then check AudioService's state and what the views show.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher and the Radio252838 screen, driven as a user would, with AudioService bound. Its
 * web requests (the .pls its list is expanded from, the stations' status pages) go to a server
 * started here: the .pls names the stations of titles, the first station has a status page, and
 * the others are out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252838Test {
    private AppHost host;
    private HttpServer server;
    private ProxySelector systemProxySelector;
    /**
     * Volatile because the server thread reads it while a test thread replaces it.
     */
    private volatile String[] titles = {"Gambang Kromong", "Tanjidor"};

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stations.pls", exchange -> {
            // Station i is named by station(i) and titled titles[i], so rows and streams line up
            // by index.
            StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + titles.length + "\n");
            for (int i = 0; i < titles.length; i++) {
                pls.append("File" + (i + 1) + "=" + station(i) + "\nTitle" + (i + 1) + "=" + titles[i] + "\n");
            }
            byte[] body = pls.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            // Writing the body and then closing the exchange ends the response.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,7,128,Tanjidor Live</body></html>".getBytes("UTF-8");
            // As a proxy does, the server answers 502 Bad Gateway for a station it cannot reach.
            boolean reached = exchange.getRequestURI().getPort() == 8000;
            // A length of -1 tells the server no body follows, so the empty write sends nothing.
            exchange.sendResponseHeaders(reached ? 200 : 502, reached ? body.length : -1);
            exchange.getResponseBody().write(reached ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        // Keeps the earlier selector so tearDown can restore it.
        systemProxySelector = AppHost.sendWebRequestsTo(server.getAddress());
    }

    @After
    public void tearDown() {
        // The host closes before the proxy is restored and the server stops.
        host.close();
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    /** The stream of the ith station of the served .pls, which the media player can play. */
    private String station(int i) {
        // Called both while serving and in assertions, so the same i gives the same URI to
        // compare.
        return host.addStation("http://127.0.0.1:" + (8000 + i) + "/stream");
    }

    /** Opens Radio252838 from the launcher and waits until it lists titles.length stations. */
    private Radio252838 openRadio() throws InterruptedException {
        // Waits for as many rows as titles holds when called, so a test that changes titles waits
        // for the longer list.
        return (Radio252838) host.openFromLauncher(R.string.Radio252838_activity_title, titles.length);
    }

    private RecyclerView stations(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensRadio252838AndUpReturnsToIt() {
        Activity launcher = host.launch();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher lists six screens, with Radio Betawi first.
        assertEquals(6, list.getCount());
        assertEquals("Radio Betawi", ((TextView) list.getChildAt(0)).getText().toString());

        // follow opens the activity the launcher started on that click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Radio252838 screen = (Radio252838) host.follow(launcher);
        assertEquals("Radio Betawi", screen.getTitle().toString());

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The up button is the toolbar's ImageButton child; clicking it finishes the screen and
        // starts MainActivity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScreenStoppedBeforeTheServiceAnswersLetsItsBindGo() throws Exception {
        // Zero means the quick stop left no binding to AudioService behind.
        assertEquals(0, host.bindsLeftByAQuickStop("Radio252838"));
    }

    @Test
    public void listsTheStationsOfTheServedPlaylistAndPlaysTheOneTapped() throws Exception {
        Radio252838 screen = openRadio();
        RecyclerView list = stations(screen);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
        }

        // Taps the second row; runServices lets AudioService act on the intent it sent.
        list.getChildAt(1).performClick();
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(station(1), host.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_playing).getVisibility());
        // 3.5 s of looper time shows as 0:03, so the strip drops the fraction instead of rounding
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen.findViewById(R.id.music_controls), R.id.time_current));

        // reopened from the launcher, the screen leaves the station that plays
        host.back(screen);
        // Reopening must not restart or switch the station that is playing.
        openRadio();
        assertTrue(host.audioService.isPlaying());
        assertEquals(station(1), host.audioService.getCurrentItem().uri);
    }

    @Test
    public void controlButtonsReachTheServiceAndTheStripFollows() throws Exception {
        Radio252838 screen = openRadio();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);

        // While playing, pause shows in place of play, and the strip shows the service's
        // now-playing text.
        play.performClick();
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(host.audioService.getNowPlayingText(), text(screen.findViewById(R.id.music_controls), R.id.track_title));

        pause.performClick();
        host.runServices();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        host.runServices();
        assertTrue(host.audioService.isStopped());
        // After stop, the elapsed time reads 0:00 again.
        assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void optionsMenuSharesTheStationAndKeepsTheModes() throws Exception {
        Radio252838 screen = openRadio();
        screen.findViewById(R.id.play).performClick();
        host.runServices();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text starts with the listening_to string formatted with the now-playing text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                screen.getString(R.string.listening_to, host.audioService.getNowPlayingText())));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // Both modes are stored under these keys, by their enum names, in preferences shared under
        // that name.
        SharedPreferences prefs = screen.getSharedPreferences("id.pritafen.lagubetawioffline.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // the list a refresh brings keeps the shuffle mode
        titles = new String[] {"Gambang Kromong", "Tanjidor", "Ondel-ondel"};
        // The refresh fetches the .pls again, and it now lists three titles.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.awaitRows(screen, titles.length);
        assertEquals(titles.length, host.audioService.getPlaylist().size());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Radio252838 screen = openRadio();
        // The server reads titles on each request, so the refresh sees the third station.
        titles = new String[] {"Gambang Kromong", "Tanjidor", "Ondel-ondel"};
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.awaitRows(screen, titles.length);
        RecyclerView list = stations(screen);
        assertEquals(titles.length, list.getChildCount());
        assertEquals("Ondel-ondel", text(list.getChildAt(2), R.id.row_title));
    }

    /** Long-presses a station row, picks "Track info" and returns the dialog that then shows. */
    private Dialog trackInfo(Radio252838 screen, int row) throws InterruptedException {
        // The long press shows an AlertDialog list; the item whose label matches "Track info" is
        // clicked.
        stations(screen).getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // awaitTrackInfo waits for the info dialog to appear.
        return host.awaitTrackInfo(screen);
    }

    @Test
    public void trackInfoShowsTheServedStatusOfALiveStationAndNoneForAnUnreachableOne() throws Exception {
        Radio252838 screen = openRadio();
        View info = trackInfo(screen, 0).getWindow().getDecorView();
        // The page's last field, "Tanjidor Live", follows the title after a blank line. Of
        // "5,1,9,100,7,128", 5 shows as listeners, 7 as unique, 9 as peak, 100 as max and 128 as
        // the bitrate.
        assertEquals(titles[0] + "\n\nTanjidor Live", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        // A fresh screen: Robolectric prepares a managed dialog only when it first creates it.
        screen = openRadio();
        // The second station is on port 8001, which the server answers with 502, so only the title
        // shows and the status text is hidden.
        info = trackInfo(screen, 1).getWindow().getDecorView();
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
