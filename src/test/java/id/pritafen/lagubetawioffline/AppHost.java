/*
 * Drives the app's screens and services the way the Android system would under Robolectric, for
 * the screen tests. The constructor builds AudioService once and registers its binder, so every
 * bind from a screen reaches that one instance. open and follow build activities from the intents
 * the app fires, and runServices feeds each started-service intent to a service built once per
 * class and kept in a map. Media sources are registered with the shadow player before a screen
 * plays them, and close tears down activities, newest first, and then services.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part under Robolectric: it binds the screens to AudioService, hands the
 * services the intents the app starts them with, opens the activities the app starts, and tells
 * the shadow media player about the stations (it never connects to them).
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Keyed by class name, which is what a started intent's component carries; the constructor
     * puts AudioService here, so runServices never builds a second one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Controllers of the open activities in the order they were opened; back removes one, and
     * close destroys the rest from the end.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Shared by all services, so each onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    AppHost() {
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), player);
        audioService = player.get();
        // Makes the app's bindService for AudioService hand over this instance's binder, so
        // screens and tests see the same player state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /**
     * Sends every web request of the app to server (a test's stand-in for the web: it gets the
     * whole URL, as a proxy does); returns the selector in force before, for the caller to restore.
     */
    static ProxySelector sendWebRequestsTo(InetSocketAddress server) {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its scheme or host, goes to server as an HTTP proxy, so the
                // request line carries the absolute URL.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    /** Lets the media player play url, as an hour-long stream. */
    String addStation(String url) {
        // 3,600,000 ms is one hour; the second MediaInfo value, 0, is the preparation delay, so
        // prepare completes without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return url;
    }

    /**
     * Lets the media player play the asset at path (an audio screen's track) for ms; returns the
     * source the player and the tag reader know it by, its offset in the package.
     */
    DataSource addAsset(String path, int ms) throws IOException {
        // Keys each descriptor by its start offset only, so the different descriptor the app opens
        // later for the same asset maps to the same source and finds this media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor descriptor = app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        // Closing is fine once the source is built, since its key holds only the offset.
        descriptor.close();
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        return source;
    }

    /** Starts the activity the manifest names as LAUNCHER. */
    Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens the screen titled title from its row in a fresh launcher, as a user does, and waits
     * until its list shows at least rows rows.
     */
    Activity openFromLauncher(int title, int rows) throws InterruptedException {
        Activity launcher = launch();
        // The launcher's list is taken as the first child of the content view, so this expects a
        // ListView to be the launcher's whole layout.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by text against the title string, not by position, so their order
            // in the launcher does not matter.
            if (launcher.getString(title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // The click only records the start intent; follow builds the activity from it.
        Activity screen = follow(launcher);
        // awaitRows also returns on timeout, so a short list shows up as a failed assertion in the
        // caller.
        awaitRows(screen, rows);
        return screen;
    }

    /**
     * Waits until the list of screen shows at least rows rows, delivering the started services
     * meanwhile (a radio list may come through its playlist service).
     */
    void awaitRows(Activity screen, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Ten seconds of wall time, polled every 20 ms; a RecyclerView's children are its laid-out
        // rows, so the count can lag behind the data.
        long end = System.currentTimeMillis() + 10000;
        while (list.getChildCount() < rows && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Rows may wait on a started service's work, so its intents are delivered on every
            // pass.
            runServices();
        }
    }

    /** Opens the activity that from started last, as the system would. */
    Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed once.
        return open(shadowOf(from).getNextStartedActivity());
    }

    private Activity open(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // and has asked to bind before runServices.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.add(activity);
        // Delivers what the screen started while coming up, so callers see the result at once.
        runServices();
        return activity.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name its component; a missing class becomes an AssertionError, so
            // the test fails without declaring a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates, starts and at once stops the screen of class name, before the service has answered
     * its bind; returns how many binds of the app are then left.
     */
    int bindsLeftByAQuickStop(String name) throws ClassNotFoundException {
        // The main looper is not idled between create, start and stop, so the bind made on start
        // has had no chance to be answered.
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(AppHost.class.getPackage().getName() + "." + name).asSubclass(Activity.class))
                .create().start().stop();
        // Counted before destroy, so only what stop released is measured; a screen that lets its
        // bind go in stop gives 0.
        int left = shadowOf(app).getBoundServiceConnections().size();
        activity.destroy();
        return left;
    }

    /** Closes screen, as the back key does. */
    void back(Activity screen) {
        // Only a screen opened through this host is found; any other is left open.
        for (ActivityController<? extends Activity> activity : activities) {
            if (activity.get() == screen) {
                activities.remove(activity);
                activity.pause().stop().destroy();
                // Returning right after the removal keeps the for-each loop from going on over a
                // changed list, which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    /** Delivers the started services' intents until the app starts no more. */
    @SuppressWarnings("unchecked")
    void runServices() {
        // Idles first, so startService calls posted to the main looper are recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each intent is taken off the queue, so the loop ends once services stop starting others.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // Services other than AudioService are built on their first intent and kept, so later
            // intents reach the same instance.
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            // Flags 0 mark a plain start, not a redelivery or retry.
            service.get().onStartCommand(intent, 0, ++startId);
            // A service may post work or start more services; idling here lets the loop pick those
            // up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until screen has removed its track-info progress dialog (3), as it does once the info
     * has arrived or failed; returns the track info dialog (2), if it shows one.
     */
    Dialog awaitTrackInfo(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The info comes from a background task, so the loop sleeps as well as idling, for up to
        // ten seconds.
        while (shadowOf(screen).getDialogById(3) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A timeout fails here, with a clear message, rather than as a null dialog later.
        assertNull("the progress dialog is removed", shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /** Closes the activities and services, as the system does when the app goes away. */
    void close() {
        // Newest first, as a back stack unwinds; every screen is destroyed before any service is.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Runs the callbacks posted during teardown.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
