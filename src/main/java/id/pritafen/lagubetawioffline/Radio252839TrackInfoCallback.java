/*
 * Turns a tag lookup result for one audio item into Radio252839's track-info dialog. It drops the
 * progress dialog and forgets the pending request. It then overwrites every track-info field on
 * the screen and refreshes the views. Finally it marks the info as showing, drops the old dialog 2
 * and opens a fresh one. The screen's fields are the only state it touches.
 */
package id.pritafen.lagubetawioffline;

/**
 * Fills the track-info fields from the lookup result and then shows dialog 2.
 */
final class Radio252839TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio252839 radio;
  final AudioItem item;

  Radio252839TrackInfoCallback(Radio252839 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info dialog opens.
    this.radio.removeDialog(3);
    Radio252839.clearTrackInfo(this.radio);
    this.radio.trackInfoTitle = item.title;
    // A null result clears artist, album and year rather than keeping the previous track's values.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Every field is overwritten, even with empty strings, so nothing from an earlier track
    // remains.
    this.radio.trackInfoShoutcast = "";
    // Title and description always come from the audio item, not from the lookup.
    this.radio.trackInfoDescription = item.description;
    Radio252839.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the fields are filled, the reverse of the order in
    // Radio252839TrackInfoRunnable.
    Radio252839.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
