package id.pritafen.lagubetawioffline;

final class Radio252841$17
        implements Runnable {
    final Radio252841 radio;
    final AudioItem item;

    Radio252841$17(Radio252841 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the title and description come from the item. Here prepareTrackInfoDialog runs
        // before the fields are filled.
        radio.removeDialog(3);
        Radio252841.clearTrackInfo(radio);
        Radio252841.prepareTrackInfoDialog(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio252841.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
