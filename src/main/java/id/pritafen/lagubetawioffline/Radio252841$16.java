package id.pritafen.lagubetawioffline;

final class Radio252841$16
        implements TrackInfoCallback {
    final Radio252841 radio;
    final AudioItem item;

    Radio252841$16(Radio252841 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the refreshed fields.
        radio.removeDialog(3);
        Radio252841.clearTrackInfo(radio);
        radio.trackTitle = item.title;
        // Missing info gives empty strings rather than null, so the views show blanks;
        // trackShoutcast is always cleared.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio252841.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio252841.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
