/*
 * Reads the track, playlist folder and sound type from the intent, then builds the asset path, the
 * shared folder and the MediaStore flag for that type. It copies the asset into a new MediaStore
 * row and makes the row's URI the default sound of the type. From Android Q the row is inserted
 * first and the bytes are written through it. Before Q the file is written into the public folder
 * and the row is inserted after it. One local broadcast reports either success or the exception
 * that stopped the work.
 */
package id.pritafen.lagubetawioffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an asset track of a playlist as the ringtone, notification or alarm sound. The track is
 * copied to the matching shared folder of external storage (Ringtones, Notifications, Alarms),
 * added to the MediaStore with the matching flag and made the default sound of its type.
 *
 * Extras of the started intent:
 *  SetRingtoneService.AUDIO_ITEM (AudioItem), SetRingtoneService.AUDIO_FOLDER (playlist folder),
 *  SetRingtoneService.RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM)
 *
 * Local broadcasts sent:
 *  SetRingtoneService.RINGTONE_SET, or SetRingtoneService.ERROR with extra.ERROR_MESSAGE
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name given to super labels the worker thread on which each intent is handled in turn.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The AUDIO_ITEM extra is required, because item.uri is read below without a null check.
        AudioItem item = intent.getParcelableExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("id.pritafen.lagubetawioffline.SetRingtoneService.AUDIO_FOLDER");
        // An intent with no type extra sets a ringtone.
        int type = intent.getIntExtra("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Asset names are relative to the playlist folder when one is set.
        String assetName = item.uri;
        // For example, folder "betawi" and uri "song.mp3" give "betawi/song.mp3"; a null or empty
        // folder leaves the uri as it is.
        if (folder != null && !"".equals(folder)) {
            assetName = folder + "/" + assetName;
        }
        String directory;
        String flag;
        // Any type other than notification or alarm, including unknown values, takes the ringtone
        // folder and flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default: // RingtoneManager.TYPE_RINGTONE
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        // Only the last path segment is kept, so "betawi/song.mp3" gives "song.mp3".
        String fileName = new File(assetName).getName();

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot gives the MIME type, so "song.mp3" gives "mp3"; with no dot,
        // lastIndexOf returns -1 and the whole name is used.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf('.') + 1)));
        // Setting this column to true lists the row among the sounds of the chosen type.
        values.put(flag, true);
        try {
            // The asset is opened before either branch, so a missing asset fails with IOException
            // before any row or file exists.
            InputStream in = getAssets().open(assetName);
            try {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The MediaStore places the file in the shared folder; it is written through its row.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("The MediaStore did not take " + fileName);
                    }
                    // copy closes the row's output stream when it is done.
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                    // The result of mkdirs is not checked; if the folder is still missing,
                    // FileOutputStream throws FileNotFoundException, which is an IOException.
                    file.getParentFile().mkdirs();
                    // The store keeps one row per file: the row of an earlier copy goes first.
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                    // The bytes are written before the insert, so the new row points at a complete
                    // file.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("The MediaStore did not take " + file);
                    }
                }
                // Setting a default sound needs permission to write system settings; without it
                // this throws SecurityException, which the catch below reports.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // Only the asset stream is closed here, on success or failure; copy has already
                // closed the output streams.
                in.close();
            }
            // Success is broadcast only when every step above returned without an exception.
            Intent broadcastIntent = new Intent("id.pritafen.lagubetawioffline.SetRingtoneService.RINGTONE_SET");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Intent broadcastIntent = new Intent("id.pritafen.lagubetawioffline.SetRingtoneService.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // e.toString() gives the exception class name followed by its message.
            broadcastIntent.putExtra("id.pritafen.lagubetawioffline.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reads in 8 KB chunks until read returns -1. The output is always closed, even when a read or
     * write fails; the input stays with the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // A read may fill less than the buffer, so only count bytes are written.
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
