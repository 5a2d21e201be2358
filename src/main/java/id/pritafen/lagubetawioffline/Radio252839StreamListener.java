package id.pritafen.lagubetawioffline;

/**
 * Stream-info listener bound to one audio item.
 */
final class Radio252839StreamListener
  implements StreamInfoFetcher.TrackListener
{
  final Radio252839 radio;
  final AudioItem localAudioItem;

  Radio252839StreamListener(Radio252839 paramRadio252839, AudioItem paramAudioItem)
  {
    this.radio = paramRadio252839;
    this.localAudioItem = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    // Passes the item captured at creation along with the info, so late callbacks still refer to
    // the item that requested it.
    this.radio.showTrackInfo(this.localAudioItem, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store their message. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
