/*
 * Shows Radio252839's track-info dialog for one item without any lookup. It removes dialog 3 and
 * resets the pending request. It fills the title and description from the item and leaves every
 * other field empty, then opens dialog 2.
 */
package id.pritafen.lagubetawioffline;

/**
 * Runnable that shows track info with only the item's title and description.
 */
final class Radio252839TrackInfoRunnable
  implements Runnable
{
  final Radio252839 radio;
  final AudioItem item;

  Radio252839TrackInfoRunnable(Radio252839 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Here prepareTrackInfoDialog comes before the fields are set, the reverse of
    // Radio252839TrackInfoCallback.
    Radio252839.clearTrackInfo(this.radio);
    Radio252839.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = item.title;
    // Artist, album, year and Shoutcast fields are cleared so values from a previous track are not
    // shown.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = item.description;
    Radio252839.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
