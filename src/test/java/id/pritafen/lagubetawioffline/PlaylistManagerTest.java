/*
 * Runs one parameterised class over six PlaylistManager IntentServices, each found by reflection
 * from its screen name. It checks LOAD, EXPAND with saving, and CANCEL through the local
 * broadcasts each manager sends under its own action prefix. A local HTTP server serves a
 * two-station .pls and can hold each answer on a latch, so the cancel test catches an expansion
 * mid-request; AppHost sends web requests there. Each manager keeps its list in a static slot with
 * differently named accessors, which setSlot and getSlot hide behind one switch. await polls the
 * main looper until the wanted broadcast arrives.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each playlist manager driven the way its screen drives it: LOAD of the saved list, EXPAND of
 * the track arrays with SAVE_AFTER_EXPANDING, and CANCEL. Web requests of the expansion (the
 * Radio252839 arrays name a .pls on the stand-in radio server) go to a server started here.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use the per-screen prefix() built from this.
     */
    private static final String PACKAGE = "id.pritafen.lagubetawioffline.";
    /**
     * Extra names share one prefix for all six managers, unlike the actions and broadcasts.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * expectedTracks hard-codes these two URIs and titles, so they must change together.
     */
    private static final String STATIONS_PLS = "[playlist]\nNumberOfEntries=2\n"
            + "File1=http://127.0.0.1:8000/stream\nTitle1=Station 1\n"
            + "File2=http://127.0.0.1:8001/stream\nTitle2=Station 2\n";

    /**
     * {0}, the screen name, labels each run. The second element is the key, expected as the list's
     * name after EXPAND and its folder after LOAD.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Radio252838", "Radio252838/radio_playlist_2"},
                {"Radio252839", "Radio252839/radio_playlist_3"},
                {"Radio252840", "Radio252840/radio_playlist_4"},
                {"Radio252841", "Radio252841/radio_playlist_5"},
                {"Audio438520", "Audio438520/playlist_0"},
                {"Audio438625", "Audio438625/playlist_1"},
        });
    }

    private final String screen;
    private final String key;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counted down when the .pls request reaches the server; the cancel test waits on it to know
     * the expansion is inside a request.
     */
    private final CountDownLatch plsRequested = new CountDownLatch(1);
    /**
     * A zero count lets the server answer at once. The cancel test swaps in a one-count latch
     * before expanding, holding the answer until CANCEL has been sent.
     */
    private CountDownLatch plsReleased = new CountDownLatch(0);
    private HttpServer server;
    private ProxySelector systemProxySelector;
    private IntentServiceController<IntentService> controller;
    /**
     * Built but created only by the expand test, which needs a live player holding the list.
     */
    private final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class);
    /**
     * Raised on every start, so each intent gets its own start id.
     */
    private int startId;

    public PlaylistManagerTest(String screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on a server thread. The wait has a 10 s cap, after which the server answers anyway;
        // an interrupt is rethrown as IOException, the only checked type the handler may throw.
        server.createContext("/stations.pls", exchange -> {
            plsRequested.countDown();
            try {
                plsReleased.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = STATIONS_PLS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Keeps the earlier selector so tearDown can restore it.
        systemProxySelector = AppHost.sendWebRequestsTo(server.getAddress());

        // Broadcast names carry the screen's own prefix, so one manager's broadcasts never satisfy
        // another's filter.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        @SuppressWarnings("unchecked")
        Class<IntentService> managerClass = (Class<IntentService>) Class.forName(PACKAGE + screen + "_PlaylistManager");
        // Only create() runs here; start passes intents to onStartCommand, and the tests wait for
        // the results as broadcasts instead of assuming they are done on return.
        controller = Robolectric.buildIntentService(managerClass).create();
    }

    @After
    public void tearDown() {
        // Releases any held request first, so the server thread ends before the server stops.
        plsReleased.countDown();
        controller.destroy();
        player.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ProxySelector.setDefault(systemProxySelector);
        server.stop(0);
    }

    @Test
    public void expandsSavesAndLoadsTheList() throws Exception {
        String fileName = screen + "_playlist.json";
        // No file exists yet, so the first LOAD reports NOT_FOUND.
        start(load(fileName, DateUtils.DAY_IN_MILLIS));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The slot gets a list with key and owner but no tracks, as a screen hands over before
        // EXPAND.
        setSlot(emptyList());
        // the player service plays the list, and takes the expanded one
        player.create().get().playlist = getSlot();
        // Expands the screen's own arrays and saves to the same file name the LOAD used.
        start(expand(screen));
        // PLAYLIST_ID is the owner id set in emptyList.
        assertEquals(Screen.class.getName(), await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<String> expected = expectedTracks();
        assertEquals(expected, tracks(getSlot()));
        // After expansion, the slot and the player's playlist field must be the very same object.
        assertSame(getSlot(), player.get().playlist);
        assertEquals(key, getSlot().name);
        // await removes only the matching broadcast, so PLAYLIST_SAVED can be found whether it
        // came before or after PLAYLIST_EXPANDED.
        assertEquals(fileName, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), fileName).isFile());

        // The slot is cleared so the list checked next can only have come from the saved file.
        setSlot(null);
        start(load(fileName, DateUtils.DAY_IN_MILLIS));
        assertEquals(Screen.class.getName(), await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(expected, tracks(getSlot()));
        // The loaded list carries the key as its folder.
        assertEquals(key, getSlot().folder);

        // The 20 ms sleep makes the file older than the 10 ms max age of the next LOAD, which
        // reports STALE; the day-long max age before loaded the same file.
        Thread.sleep(20);
        start(load(fileName, 10));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // A one-count latch holds the .pls answer until after CANCEL.
        plsReleased = new CountDownLatch(1);
        setSlot(emptyList());
        // the Radio252839 arrays hold the one entry that takes a web request to expand
        start(expand("Radio252839"));
        // Waiting for the request ensures CANCEL arrives while the expansion is blocked in the
        // server, not before it starts or after it ends.
        assertTrue(plsRequested.await(10, TimeUnit.SECONDS));
        start(new Intent(prefix() + "action.CANCEL", null, app, controller.get().getClass()));
        // Released only after CANCEL, so the manager still receives the stations and must drop
        // them.
        plsReleased.countDown();

        // await removes the ERROR intent, and the loop then checks that nothing collected so far
        // reports an expansion.
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        for (Intent intent : received) {
            assertFalse(intent.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
    }

    /** Stands for the screen class that owns the list. */
    private static class Screen {
    }

    /**
     * Action and broadcast prefix of the manager under test.
     */
    private String prefix() {
        return PACKAGE + screen + ".PlaylistManager.";
    }

    /**
     * Calls onStartCommand directly with a fresh start id instead of starting the service through
     * the context.
     */
    private void start(Intent intent) {
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /**
     * The max age is in milliseconds and is compared against the saved file's age.
     */
    private Intent load(String fileName, long maxAge) {
        Intent intent = new Intent(prefix() + "action.LOAD", null, app, controller.get().getClass());
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * Takes the arrays' screen name apart from the manager's, so the cancel test can feed the
     * Radio252839 arrays to every manager; the file name is always the manager's own.
     */
    private Intent expand(String arrays) {
        Intent intent = new Intent(prefix() + "action.EXPAND", null, app, controller.get().getClass());
        intent.putExtra(EXTRA + "FILES_RES_ID", array(arrays + "_track_files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "_track_titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "_track_types"));
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Looks the array up by name at run time; getIdentifier returns 0 when no such array exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** The list a screen hands to its manager before EXPAND: key and owner, no tracks yet. */
    private Playlist emptyList() {
        // Fields are set directly on the expander before build, with no tracks added.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = key;
        expander.id = Screen.class.getName();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.mode = Playlist.PlaylistMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        return expander.build();
    }

    /** "uri|title|description|type" of the arrays; the .pls entry gives the stations it lists. */
    private List<String> expectedTracks() {
        Resources res = app.getResources();
        String[] files = res.getStringArray(array(screen + "_track_files"));
        String[] titles = res.getStringArray(array(screen + "_track_titles"));
        String[] descriptions = res.getStringArray(array(screen + "_track_descriptions"));
        String[] types = res.getStringArray(array(screen + "_track_types"));
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            // Each "playlist" entry becomes the two STATIONS_PLS stations, keeping that entry's
            // description. Other entries keep file, title and description, with the type
            // upper-cased, such as "asset" to "ASSET".
            if (types[i].equals("playlist")) {
                tracks.add("http://127.0.0.1:8000/stream|Station 1|" + descriptions[i] + "|STREAM");
                tracks.add("http://127.0.0.1:8001/stream|Station 2|" + descriptions[i] + "|STREAM");
            } else {
                tracks.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i].toUpperCase());
            }
        }
        return tracks;
    }

    /**
     * Same uri|title|description|type form as expectedTracks, so the two lists compare element by
     * element.
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.uri + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return tracks;
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper so posted broadcasts are delivered,
     * then takes the first matching intent. Removing it means a later await for the same action
     * needs a new broadcast, and returning right after removal keeps the loop from iterating a
     * changed list.
     */
    private Intent await(String broadcast) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // On timeout, the failure lists what did arrive.
        fail("no " + broadcast + " broadcast; got " + received);
        return null;
    }

    private void setSlot(Playlist playlist) {
        // Each manager names its static slot accessors differently; the default branch is
        // Audio438625.
        switch (screen) {
            case "Radio252838": Radio252838_PlaylistManager.setLoadedPlaylist(playlist); break;
            case "Radio252839": Radio252839_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "Radio252840": Radio252840_PlaylistManager.setLastPlaylist(playlist); break;
            case "Radio252841": Radio252841_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "Audio438520": Audio438520_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio438625_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist getSlot() {
        switch (screen) {
            case "Radio252838": return Radio252838_PlaylistManager.getLoadedPlaylist();
            case "Radio252839": return Radio252839_PlaylistManager.getCurrentPlaylist();
            case "Radio252840": return Radio252840_PlaylistManager.getLastPlaylist();
            case "Radio252841": return Radio252841_PlaylistManager.getCurrentPlaylist();
            case "Audio438520": return Audio438520_PlaylistManager.getCurrentPlaylist();
            default: return Audio438625_PlaylistManager.getCurrentPlaylist();
        }
    }
}
