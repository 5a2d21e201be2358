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
    public final void onError(final String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream's URL in lastFailedUrl. Any other code leaves
        // it unchanged.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastFailedUrl = url;
        }
    }

}
