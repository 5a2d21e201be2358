/*
 * Checks AudioCacheService through the same start intents the screens send, with a local HTTP
 * server answering for a track and an HTML page, and with 404 for anything else. Each send clears
 * the collected broadcasts, starts the service and runs the started-service queue by hand; await
 * then polls the main looper until the wanted broadcast arrives. The service instance is built on
 * its first intent and kept in cacheService, so successive sends in one test share its cache,
 * until a test destroys it to act as a new process.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses.
     */
    private static final String P = "id.pritafen.lagubetawioffline.";

    /**
     * Filled in setUp from Random(5), so the bytes are the same on every run and the downloaded
     * file can be compared byte for byte.
     */
    private final byte[] track = new byte[20000];
    /**
     * Filled by the receiver when the main looper runs; await reads it only after idling.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds the
     * last request's Accept header.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> cacheService;
    /**
     * Grows across all starts in a test, so each onStartCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // The service sees shared storage as mounted, for its cache files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new Random(5).nextBytes(track);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Only these two paths answer 200; missing.mp3 and anything else get 404, which the
            // error test relies on.
            if (path.equals("/track.mp3"))
                answer(exchange, 200, "audio/mpeg", track);
            else if (path.equals("/page.html"))
                answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
            else
                answer(exchange, 404, "text/plain", "not found".getBytes());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five broadcast actions.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // a broadcast carrying CATEGORY_DEFAULT needs it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Null when no intent reached the cache service in this test.
        if (cacheService != null)
            cacheService.destroy();
        // Drops the registration a test left, the same call the restore test uses to start with
        // nothing registered.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length goes out as the Content-Length, so the client reads exactly these bytes.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends the intent the screens send to the cache service, and runs what it starts. */
    private void send(String action, String extra, String value) throws Exception {
        // Cleared first, so await cannot match a broadcast left from an earlier send, such as the
        // first DOWNLOADED before the cache-hit check.
        received.clear();
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value)
                .putExtra(P + "extra.AUTOPLAY", false));
        runStartedServices();
    }

    /** The host's part: runs each started service, in order, as Android would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // Built once with the first intent and kept, so the next send reaches the same
                // instance and its cache items.
                if (cacheService == null)
                    cacheService = Robolectric.buildService(AudioCacheService.class, intent).create();
                cacheService.withIntent(intent).startCommand(0, ++startId);
            } else {
                // Any other service started along the way is run as an IntentService, to the end,
                // on this thread.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            }
            // Runs what the service posted, delivering local broadcasts and queueing any further
            // starts, which the loop then reads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the cache service's broadcast (some results come from a background task). */
    private Intent await(String action) throws InterruptedException {
        // 500 rounds with a 10 ms sleep, about five seconds, for results a background task
        // delivers.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans all collected broadcasts, so an earlier one still counts.
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                    return intent;
            }
            Thread.sleep(10);
        }
        // Lists what did arrive, to show which result came instead.
        throw new AssertionError("no " + action + " in " + received);
    }

    @Test
    public void downloadStoresTheTrackThenFindsItInCacheAndDeleteRemovesIt() throws Exception {
        String uri = base + "track.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(cacheService.get().getCacheItem(uri).downloaded);

        // The same URI again is answered from the cache, with the same path.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // nothing is downloading, so the "Downloading" notification is not put up again
        assertTrue(shadowOf(cacheService.get()).isForegroundStopped());

        // Deleting removes the file and marks the item as not downloaded.
        send("DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cacheService.get().getCacheItem(uri).downloaded);
    }

    @Test
    public void anHtmlPageOrAMissingTrackGivesAnErrorAndNoFile() throws Exception {
        // An HTML content type and a 404 both end in ERROR, with neither the cached nor the
        // temporary file left behind.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = base + name;
            send("DOWNLOAD", "FROM_URI", uri);
            Intent error = await("ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            // A cached path is still computed for the failed URI; only the file must not exist.
            String path = cacheService.get().getCachedFilePath(uri);
            assertFalse(new File(path).exists());
            assertFalse(new File(cacheService.get().getTempFilePath(uri)).exists());
            assertEquals(CacheItem.CacheState.ERROR, cacheService.get().getCacheItem(uri).state);
        }
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceInstance() throws Exception {
        String uri = base + "track.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        String path = await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Saves the cache index under this file name; SAVED echoes the name back.
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        assertEquals("audio_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // a new process: a new service instance and nothing registered
        cacheService.destroy();
        // Nulling the field makes runStartedServices build a fresh instance for LOAD_CACHE.
        cacheService = null;
        AudioCacheService.registerCache("audio_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        // what a screen calls once bound
        cacheService.get().switchCacheFile("audio_cache.dat");
        CacheItem item = cacheService.get().getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The restored item points at the same file the first instance downloaded.
        assertEquals(path, cacheService.get().getCachedFilePath(uri));
    }
}
