/*
 * Fills the owning Audio438625's track info fields from a TrackInfo result for one AudioItem,
 * after closing the progress dialog and stopping the loading, and then opens the track info
 * dialog.
 */
package id.pritafen.lagubetawioffline;

final class TrackInfoDialogCallback implements TrackInfoCallback {


    final Audio438625 owner;

    final AudioItem item;

    TrackInfoDialogCallback(Audio438625 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio438625.DIALOG_PROGRESS);
        Audio438625.stopTrackInfoLoading(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year empty; the title and
        // description always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio438625.resetTrackInfoScroll(this.owner);
        // The flag is set before showDialog, which then opens the track info dialog.
        this.owner.showingTrackInfo = true;
        Audio438625.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(Audio438625.DIALOG_TRACKINFO);
    }

}
