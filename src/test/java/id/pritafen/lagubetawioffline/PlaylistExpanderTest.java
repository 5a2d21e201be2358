/*
 * Checks how Playlist.PlaylistExpander turns track arrays into items. A local HTTP server on a
 * free loopback port serves a .pls and an .m3u. Entries typed "playlist" are fetched and replaced
 * by the streams they list, while stream and asset entries pass through. It also checks
 * isExpandable on two resource sets, and that build returns null when a listed playlist cannot be
 * fetched.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, so base can only be built after start, from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first entry carries its own title and the second has none. The expected list
        // therefore shows "One FM" for the first and the array title "Pls" for the second.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://radio.test/one\nTitle1=One FM\n"
                + "File2=http://radio.test/two\nLength2=-1\nVersion=2\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Three FM\nhttp://radio.test/three\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the UTF-8 byte count as the content length, then the body; closing the stream ends the
     * exchange.
     */
    private void serve(String path, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void remotePlaylistsAreReplacedByTheStreamsTheyList() {
        // True for the Radio252839 types and files arrays, false for Radio252840's.
        assertTrue(Playlist.isExpandable(app, R.array.Radio252839_track_types, R.array.Radio252839_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio252840_track_types, R.array.Radio252840_track_files));

        Playlist playlist = new Playlist.PlaylistExpander("owner", "Radio/list").addTracks(
                new String[] {"http://radio.test/live", base + "/radio.pls", base + "/radio.m3u", "a.wav"},
                new String[] {"Live", "Pls", "M3u", "Asset"},
                new String[] {"d0", "d1", "d2", "d3"},
                new String[] {"stream", "playlist", "playlist", "asset"}).build();

        // Order follows the arrays, with each playlist's streams in its place. Expanded streams
        // keep the description of the entry they came from (d1 twice, d2) and are all typed
        // STREAM.
        String[] expected = {"http://radio.test/live Live d0 STREAM", "http://radio.test/one One FM d1 STREAM",
                "http://radio.test/two Pls d1 STREAM", "http://radio.test/three Three FM d2 STREAM",
                "a.wav Asset d3 ASSET"};
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i], item.uri + " " + item.title + " " + item.description + " " + item.type);
        }
        // The folder passed to the expander is kept on the built playlist.
        assertEquals("Radio/list", playlist.folder);

        // a remote playlist that cannot be fetched leaves no list
        assertNull(new Playlist.PlaylistExpander("owner", "Radio/list").addTracks(new String[] {base + "/gone.pls"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"playlist"}).build());
    }
}
