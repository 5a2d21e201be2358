package id.pritafen.lagubetawioffline;

/**
 * Opens the track info dialog with only the item's title and description. The other fields are
 * emptied so nothing from an earlier track remains.
 */
final class NoTrackInfoRunnable implements Runnable {

    final Audio438625 owner;

    final AudioItem item;

    NoTrackInfoRunnable(final Audio438625 audio_Activity, final AudioItem item) {
        this.owner = audio_Activity;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Audio438625.stopTrackInfoLoading(this.owner);
        Audio438625.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio438625.updateTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
