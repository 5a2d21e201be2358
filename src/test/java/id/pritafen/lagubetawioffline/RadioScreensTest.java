/*
 * Runs the same checks against the two radio screens given by the parameters. Each run uses a
 * fresh AppHost whose web requests a local HttpServer answers. The server serves STATIONS_PLS for
 * /stations.pls, and a /7.html status page that returns 200 only for the first listed station's
 * port and 404 for any other. openScreen records that port after every open, so the page follows
 * whichever station the screen lists first. Tests cover listing, playing and sharing a station, a
 * bind left by a quick stop, the shuffle mode surviving a refresh, and the track info dialog.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio252839 and Radio252840 screens opened from the launcher, with AudioService bound. Their
 * web requests (the .pls that Radio252839's list is expanded from, the stations' status pages) go
 * to a server started here: the status page of the first station answers, the others have none.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Two stations, on ports 8000 and 8001. setUp registers both URLs, and these titles are what
     * expectedTitles gives for Radio252839.
     */
    private static final String STATIONS_PLS = "[playlist]\nNumberOfEntries=2\n"
            + "File1=http://127.0.0.1:8000/stream\nTitle1=Gambang Kromong\n"
            + "File2=http://127.0.0.1:8001/stream\nTitle2=Tanjidor\n";

    /**
     * name = {0} puts the screen name into each test's name, so a failure shows which screen it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Radio252839", R.string.Radio252839_activity_title},
                {"Radio252840", R.string.Radio252840_activity_title},
        });
    }

    private final String screenName;
    private final int titleRes;
    private AppHost host;
    private HttpServer server;
    private ProxySelector systemProxySelector;
    /**
     * Written on the test thread by openScreen and read on the HttpServer handler thread, hence
     * volatile. It holds the port as a string so it can be compared with the request's port.
     */
    private volatile String firstStationPort;

    public RadioScreensTest(String screenName, int titleRes) {
        this.screenName = screenName;
        this.titleRes = titleRes;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Both screens' stations are added in every run: Radio252840's array plus the two entries
        // of STATIONS_PLS.
        for (String url : host.app.getResources().getStringArray(R.array.Radio252840_track_files)) {
            host.addStation(url);
        }
        host.addStation("http://127.0.0.1:8000/stream");
        host.addStation("http://127.0.0.1:8001/stream");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stations.pls", exchange -> {
            byte[] body = STATIONS_PLS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,7,128,Ondel-ondel</body></html>".getBytes("UTF-8");
            // Requests reach this server through the proxy set up below, so the request URI keeps
            // the station's own port. Only the first station's port gets the body.
            boolean served = String.valueOf(exchange.getRequestURI().getPort()).equals(firstStationPort);
            // For a 404, a length of -1 tells HttpServer that no body follows; the empty write
            // keeps both cases on one path.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            exchange.getResponseBody().write(served ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        // The selector that was the default before is kept and put back in tearDown.
        systemProxySelector = AppHost.sendWebRequestsTo(server.getAddress());
    }

    @After
    public void tearDown() {
        host.close();
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    /** Opens the screen from its row in the launcher and waits until its stations are listed. */
    private AndromoActivity openScreen() throws InterruptedException {
        AndromoActivity screen = (AndromoActivity) host.openFromLauncher(titleRes, 1);
        assertEquals(screenName, screen.getClass().getSimpleName());
        // Recomputed on every open from the first listed item's URI, so the status handler always
        // compares against the current screen's first station.
        firstStationPort = String.valueOf(URI.create(item(screen, 0).uri).getPort());
        return screen;
    }

    private RecyclerView stations(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(Activity screen, int row) {
        return ((AudioListAdapter) stations(screen).getAdapter()).getItem(row);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> expectedTitles() {
        // Radio252839 must list the two stations of STATIONS_PLS; the other screen must list the
        // titles of Radio252840's array.
        if (screenName.equals("Radio252839")) {
            return Arrays.asList("Gambang Kromong", "Tanjidor");
        }
        return Arrays.asList(host.app.getResources().getStringArray(R.array.Radio252840_track_titles));
    }

    @Test
    public void listsItsStationsPlaysTheOneTappedAndSharesIt() throws Exception {
        AndromoActivity screen = openScreen();
        assertEquals(screen.getString(titleRes), screen.getTitle().toString());
        RecyclerView list = stations(screen);
        List<String> titles = expectedTitles();
        assertEquals(titles.size(), list.getChildCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(list.getChildAt(i), R.id.row_title));
        }

        list.getChildAt(1).performClick();
        host.runServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(item(screen, 1).uri, host.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_playing).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen.findViewById(R.id.music_controls), R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text must begin with listening_to filled with the service's now-playing text;
        // startsWith allows more text after it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                screen.getString(R.string.listening_to, host.audioService.getNowPlayingText())));

        // reopened from the launcher, the screen leaves the station that plays
        String playing = item(screen, 1).uri;
        host.back(screen);
        openScreen();
        assertTrue(host.audioService.isPlaying());
        assertEquals(playing, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void aScreenStoppedBeforeTheServiceAnswersLetsItsBindGo() throws Exception {
        // Zero binds left means the screen released its bind even though it was stopped before the
        // service answered.
        assertEquals(0, host.bindsLeftByAQuickStop(screenName));
    }

    @Test
    public void aRefreshKeepsTheShuffleModeChosenInTheMenu() throws Exception {
        AndromoActivity screen = openScreen();
        // Choosing shuffle in the menu must reach the bound service at once, before any refresh
        // happens.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());

        List<Intent> expanded = new ArrayList<>();
        // The action is built from screenName, so each parameter run listens only for its own
        // screen's PLAYLIST_EXPANDED broadcast.
        IntentFilter filter = new IntentFilter(
                "id.pritafen.lagubetawioffline." + screenName + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expanded.add(intent);
            }
        }, filter);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Waits up to 10 s for the broadcast, running services on each 20 ms pass. Exactly one
        // expansion is then expected, and the shuffle mode must have survived it.
        long end = System.currentTimeMillis() + 10000;
        while (expanded.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            host.runServices();
        }
        assertEquals(1, expanded.size());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
    }

    /**
     * Long-presses a station row and picks "Track info"; waits until the screen has removed its
     * progress dialog (3) and returns the track info dialog (2), if it shows one.
     */
    private Dialog trackInfo(Activity screen, int row) throws InterruptedException {
        stations(screen).getChildAt(row).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the Track info entry by its label, so the test does not depend on the entry's
        // position in the menu.
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Dialog 3 must already be showing right after the click, before host.awaitTrackInfo waits
        // for it to go.
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        return host.awaitTrackInfo(screen);
    }

    @Test
    public void trackInfoShowsTheServedStatusOfALiveStation() throws Exception {
        AndromoActivity screen = openScreen();
        View info = trackInfo(screen, 0).getWindow().getDecorView();
        // Row 0 is on the port the handler serves, so its title gains a blank line and the served
        // song name.
        assertEquals(item(screen, 0).title + "\n\nOndel-ondel", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 (7 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));

        // A station without a status page: Radio252839 shows its title only, Radio252840 says so.
        screen = openScreen();
        Dialog dialog = trackInfo(screen, 1);
        if (screenName.equals("Radio252839")) {
            assertTrue(dialog.isShowing());
            info = dialog.getWindow().getDecorView();
            assertEquals(item(screen, 1).title, text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } else {
            assertNull(dialog);
            assertEquals(screen.getString(R.string.error_metadata_not_supported), ShadowToast.getTextOfLatestToast());
        }
    }
}
