/*
 * Receives a StreamInfoFetcher result for one AudioItem: a result opens the owner's track info
 * dialog, and an error with code -3 or -1 stores its reason as the owner's last failed URL.
 */
package id.pritafen.lagubetawioffline;

final class StreamInfoTrackListener implements StreamInfoFetcher.TrackListener {

    final Audio438625 owner;

    final AudioItem item;

    StreamInfoTrackListener(Audio438625 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        this.owner.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onError(final String reason, final int code) {
        if (code == -3 || code == -1)
            this.owner.lastFailedUrl = reason;
    }
}
