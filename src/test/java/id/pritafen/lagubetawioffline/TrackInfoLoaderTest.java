/*
 * Checks the two background tasks that gather track information: StreamInfoFetcher against a small
 * HTTP server on loopback that answers /7.html with whatever statusPage holds, and AssetInfoLoader
 * against an asset whose tags are registered with Robolectric's metadata retriever. Each test
 * starts a task, then waitForCallback pumps the main looper until a callback sets heardBack. After
 * that the assertions read the fields the callback filled in. The server is created before and
 * stopped after every test, on a new port each time.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The "Track info" tasks the screens run while dialog 3 is up. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
    private HttpServer server;
    /**
     * The server's handler thread reads this when a request arrives, hence volatile; each test
     * sets it before starting the fetcher.
     */
    private volatile String statusPage;
    /**
     * Set by whichever callback fires and polled by waitForCallback; JUnit makes a new instance
     * for every test, so it starts false each time.
     */
    private volatile boolean heardBack;
    private StreamInfo streamInfo;
    private String errorMessage;
    private int errorCode;
    private TrackInfo trackInfo;

    private final StreamInfoFetcher.TrackListener listener = new StreamInfoFetcher.TrackListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            streamInfo = info;
            heardBack = true;
        }

        @Override
        public void onError(String message, int code) {
            errorMessage = message;
            errorCode = code;
            heardBack = true;
        }
    };

    @Before
    public void startStationHost() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is answered, yet the tests hand the fetcher a /stream URL on this port and
        // expect data, so the fetcher has to reach the status page from the stream address.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopStationHost() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void waitForCallback() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!heardBack && System.currentTimeMillis() < end) {
            // Under Robolectric, callbacks posted to the main thread stay queued until its looper
            // is idled, so the loop pumps it between 10 ms sleeps, for at most 10 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(heardBack);
    }

    @Test
    public void statusPageOfTheStreamHostGivesListenersBitrateAndTitle() throws Exception {
        // The fields go in order: 3 current, 1 online, 7 peak, 32 max, 2 unique, 64 bitrate. The
        // title itself holds a comma, so only the first six commas may split the line.
        statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,32,2,64,Benyamin S. - Kompor Mleduk, live</body></html>";
        new StreamInfoFetcher(listener).execute(streamUrl());
        waitForCallback();

        assertEquals(3, streamInfo.currentListeners);
        assertEquals(1, streamInfo.online);
        assertEquals(7, streamInfo.peakListeners);
        assertEquals(32, streamInfo.maxListeners);
        assertEquals(2, streamInfo.uniqueListeners);
        assertEquals(64, streamInfo.bitrate);
        assertEquals("Benyamin S. - Kompor Mleduk, live", streamInfo.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusLineGivesErrorMinusOneWithTheStreamUrl() throws Exception {
        statusPage = "<html><body>Welcome to the station</body></html>";
        new StreamInfoFetcher(listener).execute(streamUrl());
        waitForCallback();

        assertEquals(-1, errorCode);
        assertEquals(streamUrl(), errorMessage);
        assertNull(streamInfo);
    }

    @Test
    public void unreachableHostGivesErrorMinusThree() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port with nobody listening, so
        // the fetcher's connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/;";
        closed.close();
        new StreamInfoFetcher(listener).execute(url);
        waitForCallback();

        assertEquals(-3, errorCode);
        assertEquals(url, errorMessage);
    }

    @Test
    public void assetInfoLoaderCallsBackWithTheTagsOfTheAsset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The contents don't matter to the shadow retriever; the file only has to exist so
            // that a real descriptor can be opened on it.
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The host's part: Robolectric's retriever knows only the tags a test registers.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Benyamin S.");

        new AssetInfoLoader(info -> {
            trackInfo = info;
            heardBack = true;
        }).execute(asset);
        waitForCallback();

        assertEquals("Benyamin S.", trackInfo.artist);
        // Only the artist was registered, so the album comes back null.
        assertNull(trackInfo.album);
    }
}
