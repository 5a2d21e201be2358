/*
 * Holds the title, artist, album and year tags, read once from a MediaMetadataRetriever at
 * construction; a missing tag stays null, and isEmpty is true only when all four are missing.
 */
package id.pritafen.lagubetawioffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {
    /**
     * Only the title is private and read through getTitle; the other three tags are public fields.
     */
    private final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getTitle() {
        return title;
    }

    /** A file with none of the four tags counts as one with no info. */
    boolean isEmpty() {
        return title == null && artist == null && album == null && year == null;
    }
}
