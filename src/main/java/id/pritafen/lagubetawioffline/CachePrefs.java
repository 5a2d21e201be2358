/*
 * Answers both switches from live device state on each call, so there is nothing to save or set
 * up. The first checks the external storage state. The second scans the network interfaces.
 */
package id.pritafen.lagubetawioffline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The two switches of the audio cache. They follow the device state, so they need no Context.
 */
public class CachePrefs
{
    /**
     * Caching is possible while the external storage, which holds the cache directory, is mounted.
     */
    public static boolean isCacheEnabled()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads may start while a network interface other than loopback is up.
     */
    public static boolean isAutoDownloadEnabled()
    {
        // A SocketException while listing the interfaces counts as no network, so the method falls
        // through to false.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // One interface that is up and not loopback is enough. Its type is not checked, so
                // Wi-Fi, cellular or any other kind counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
