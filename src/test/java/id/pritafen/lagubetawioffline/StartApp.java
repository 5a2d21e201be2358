/*
 * The @Before method picks the port and starts the server before the test runs, because every
 * station URL the test registers is built from radioPort. The test shares one AppHost across all
 * screens. It registers each station URL and asset track the screens use before opening them, and
 * closes the host only at the end. show and printText walk the window of each opened screen.
 * stopRadioServer puts the default ProxySelector back and ends the process.
 */
package id.pritafen.lagubetawioffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric from the manifest's LAUNCHER entry, opens each of its six screens
 * from the launcher, prints the text on each screen and writes a picture of each to target/screens/. The app's web requests go to the stand-in radio server,
 * started here on free ports.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private Process radioServer;
    private int radioPort;
    private ProxySelector systemProxySelector;

    /** Starts stubs/RadioServer.java (its output goes to target/radio-server.log) and waits until it listens. */
    @Before
    public void startRadioServer() throws Exception {
        // Binds port 0 to learn a free port, then closes the socket so the server process can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            radioPort = socket.getLocalPort();
        }
        new File("target").mkdirs();
        // The server runs in a separate JVM launched from this JVM's own java binary, with the
        // port as its argument and stdout and stderr merged into one log file.
        radioServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RadioServer.java",
                String.valueOf(radioPort)).redirectErrorStream(true).redirectOutput(new File("target/radio-server.log")).start();
        // Polls every 100 ms by connecting; the first accepted connection ends the wait. The last
        // connect error is rethrown if the process has exited or 60 s have passed.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), radioPort)) {
                break;
            } catch (IOException e) {
                if (!radioServer.isAlive() || System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        systemProxySelector = AppHost.sendWebRequestsTo(new InetSocketAddress("127.0.0.1", radioPort));
    }

    @After
    public void stopRadioServer() {
        // The default selector is restored before the process is stopped, so later code in this
        // JVM does not route requests to a server that is gone.
        ProxySelector.setDefault(systemProxySelector);
        radioServer.destroy();
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The server's four streams (its stations.pls names them); the media player never connects to them.
        for (int i = 0; i < 4; i++) {
            // i from 0 to 3 gives ports radioPort through radioPort + 3; for example, 40000 to
            // 40003 when radioPort is 40000.
            host.addStation("http://127.0.0.1:" + (radioPort + i) + "/stream");
        }
        Activity launcher = host.launch();
        show(launcher, "launcher");

        // The other radio screens list the server's streams by the addresses of their arrays.
        for (int files : new int[] {R.array.Radio252840_track_files, R.array.Radio252841_track_files}) {
            for (String url : host.app.getResources().getStringArray(files)) {
                host.addStation(url);
            }
        }
        // The audio screens play their asset tracks (each a placeholder tone of a few seconds).
        for (String folder : new String[] {"Audio438520/playlist_0", "Audio438625/playlist_1"}) {
            for (String file : host.app.getAssets().list(folder)) {
                host.addAsset(folder + "/" + file, 5000);
            }
        }
        open(host, R.string.Radio252838_activity_title, "Radio252838");
        open(host, R.string.Radio252839_activity_title, "Radio252839");
        open(host, R.string.Radio252840_activity_title, "Radio252840");
        open(host, R.string.Radio252841_activity_title, "Radio252841");
        open(host, R.string.Audio438520_activity_title, "Audio438520");
        open(host, R.string.Audio438625_activity_title, "Audio438625");
        // Closed only after all six screens, since open reuses this one host throughout.
        host.close();
    }

    /**
     * Opens the screen titled title from a fresh launcher, waits until its list is filled (a radio
     * list may come from the server's stations.pls through the playlist service), shows it and
     * closes the app again.
     */
    private static void open(AppHost host, int title, String name) throws Exception {
        show(host.openFromLauncher(title, 1), name);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        printText(root);

        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the try block closes
            // the file once it is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file + ")");
    }

    private static void printText(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so text inside an invisible
        // parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; a TextView is printed before its children, giving a
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
