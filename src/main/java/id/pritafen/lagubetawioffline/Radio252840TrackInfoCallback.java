/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the item, after removing
 * dialog 3 and clearing the pending fetch, then shows dialog 2. A null TrackInfo gives empty
 * artist, album and year, while title and description still come from the item; the shoutcast
 * field is always emptied.
 */
package id.pritafen.lagubetawioffline;

/**
 * Displays the track information once it has been retrieved.
 */
final class Radio252840TrackInfoCallback implements TrackInfoCallback {

	final Radio252840 radio;
	final AudioItem item;
	
	Radio252840TrackInfoCallback(final Radio252840 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearPendingInfoFetch();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
	        radio.trackInfoArtist = trackInfo.artist;
	        radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
        }
        else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.discardTrackInfoDialog();
        radio.showDialog(2);
    }

}
