package id.pritafen.lagubetawioffline;

/**
 * Receives the stream information for the currently playing track.
 */
final class Radio252840StreamListener implements StreamInfoFetcher.TrackListener {

    final Radio252840 radio;
    final AudioItem item;

    Radio252840StreamListener(final Radio252840 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, int count) {
        // Only counts -3 and -1 keep the returned HTML. Any other count leaves lastBadHtml
        // unchanged.
        if (count == -3 || count == -1) {
            radio.lastBadHtml = html;
        }
    }

}
