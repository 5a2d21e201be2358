package id.pritafen.lagubetawioffline;

final class Radio252841$15
        implements StreamInfoFetcher.TrackListener {
    final Radio252841 radio;
    final AudioItem item;

    Radio252841$15(Radio252841 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Radio252841.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes leave the earlier
        // value.
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
