/*
 * Closes the progress dialog, stops track info loading and opens the track info dialog on the
 * owning Audio438625, filled only with the item's title and description and with artist, album,
 * year and shoutcast left empty.
 */
package id.pritafen.lagubetawioffline;

final class NoTrackInfoRunnable implements Runnable {

    final Audio438625 owner;

    final AudioItem item;

    NoTrackInfoRunnable(final Audio438625 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(Audio438625.DIALOG_PROGRESS);
        Audio438625.stopTrackInfoLoading(this.owner);
        Audio438625.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio438625.resetTrackInfoScroll(this.owner);
        // The flag is set before showDialog, as in TrackInfoDialogCallback.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio438625.DIALOG_TRACKINFO);
    }
}
