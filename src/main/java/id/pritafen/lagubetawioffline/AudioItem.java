/*
 * A plain data object that travels between screens and the playback service in a Parcel, and is
 * identified by its uri alone. writeToParcel writes uri, title, description, artist, album, year
 * and the type's name. The Parcel constructor reads them back in the same order, so the two must
 * always change together.
 */
package id.pritafen.lagubetawioffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a remote playlist
 * (a .pls or .m3u file that PlaylistExpander replaces with the streams it lists).
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track. The words of the R.array.*_track_types arrays are the constant names in
     * lower case: "asset", "remote", "stream", "playlist".
     */
    public enum TrackType {
        /** A file in the app's assets, relative to Playlist.folder. */
        ASSET,
        /** A file on a web server; it may be downloaded into the cache. */
        REMOTE,
        /** A live stream: no download, no seeking. */
        STREAM,
        /** A remote .pls or .m3u playlist naming streams. */
        PLAYLIST;

        /**
         * Surrounding spaces and case are ignored, so " Stream " gives STREAM. Locale.US keeps the
         * upper-casing independent of the device's language. An unknown word makes valueOf throw
         * IllegalArgumentException.
         */
        static TrackType of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor; they stay null until assigned and are
     * carried through parcels.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // writeToParcel calls type.name(), so type must be non-null when an item is written.
        type = TrackType.valueOf(in.readString());
    }

    /** A placeholder item that is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /**
     * Returns false when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // An item with a null uri matches nothing, not even another such item, so two empty()
        // items are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // Only REMOTE tracks can be cached; asset, stream and playlist tracks cannot.
        return type == TrackType.REMOTE;
    }

    /** The uri is a web address (shown in the share and now-playing texts). */
    public boolean isStreamable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /**
     * Parcelable requires this field to rebuild items from a Parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
