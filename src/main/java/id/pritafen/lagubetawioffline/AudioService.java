package id.pritafen.lagubetawioffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it a freshly loaded list through the static
 * hooks while it runs.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, or null. */
    static AudioService runningService;

    /** The list being played, or null. */
    Playlist playlist;

    /**
     * A playlist manager has read a list from its file. The running service takes it when it plays
     * the same list, staying on its current track.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null && service.playlist != null && playlist.isSamePlaylist(service.playlist)) {
            AudioItem current = service.playlist.getCurrentItem();
            playlist.setCurrentIndex(current != null ? playlist.indexOfUri(current.uri) : -1);
            service.playlist = playlist;
        }
    }

    /**
     * A playlist manager has expanded oldPlaylist into a new list, which it is about to broadcast
     * (the screens then hand it over with setPlaylist).
     */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
