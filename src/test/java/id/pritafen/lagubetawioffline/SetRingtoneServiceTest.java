/*
 * Runs SetRingtoneService's onHandleIntent directly with the extras the screens send, and records
 * every RINGTONE_SET or ERROR broadcast it sends through LocalBroadcastManager. One test sets an
 * asset track as the notification sound and follows the new default URI to its MediaStore row and
 * file. The other passes an asset name that does not exist. It expects an ERROR broadcast carrying
 * a message, with the previous default left in place.
 */
package id.pritafen.lagubetawioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Passed as AUDIO_FOLDER; the first test's track is the first file listed in this asset
     * folder.
     */
    private static final String FOLDER = "Audio438520/playlist_0";

    /**
     * Filled by the receiver registered in setUp; each test expects exactly one entry.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The filter the screens register with
        IntentFilter filter = new IntentFilter("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any service runs, so no broadcast sent during a test body can be
        // missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the intent the screens' setAsSound / setTrackAsSound build. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread instead of the service's worker, so the work
        // is done when this call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so idling the looper is
        // what fills broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Copies in 4096-byte chunks until read returns -1, then closes the stream it was given.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws IOException {
        String asset = context.getAssets().list(FOLDER)[0];
        setAsSound(new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());

        // The default notification sound is the MediaStore row of a copy in the Notifications folder
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Reads back the file path and the IS_NOTIFICATION flag of the row the new default points
        // at. The flag must be 1, and the file must sit directly in the external Notifications
        // folder with the asset's exact bytes.
        Cursor row = context.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null);
        assertTrue(row.moveToFirst());
        File file = new File(row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                file.getParentFile());
        assertArrayEquals(readAll(context.getAssets().open(FOLDER + "/" + asset)), readAll(new FileInputStream(file)));
    }

    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() {
        // A default set beforehand must come back unchanged after the failed request.
        Uri before = Uri.parse("content://media/external/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, before);

        setAsSound(new AudioItem("no_such_tone.wav", "None", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
