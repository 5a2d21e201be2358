/*
 * Holds one parsed status line as final fields, with one shared instance that stands for no data.
 */
package id.pritafen.lagubetawioffline;

/**
 * The status of a SHOUTcast station as its one-line status page /7.html gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfo {
    /**
     * All counts are zero and the title is empty. Screens test identity, so a new StreamInfo with
     * the same values does not count as empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The STREAMSTATUS value is kept as the number sent, not turned into a boolean.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * The title keeps whatever text came between the last count and the closing body tag.
     */
    private final String songTitle;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no stream data" instance; the screens compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
