/*
 * Shows dialog 2 using only the item's title and description, with artist, album, year and
 * shoutcast emptied, after removing dialog 3, clearing the pending fetch and discarding the
 * track-info dialog. The fields match the null-TrackInfo case of the callback, but here the dialog
 * is discarded before the fields are set.
 */
package id.pritafen.lagubetawioffline;

/**
 * Shows the track information without artist, album and year details.
 */
final class Radio252840TrackInfoRunnable implements Runnable {

	final Radio252840 radio;
	final AudioItem item;
	
	Radio252840TrackInfoRunnable(final Radio252840 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearPendingInfoFetch();
        radio.discardTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
