/*
 * Ties a stream-info result to the audio item that asked for it and hands both to
 * Radio252839.showTrackInfo. An error only leaves a URL in the screen's lastFailedUrl field.
 */
package id.pritafen.lagubetawioffline;

/**
 * Stream-info listener bound to one audio item.
 */
final class Radio252839StreamListener
  implements StreamInfoFetcher.TrackListener
{
  final Radio252839 radio;
  final AudioItem item;

  Radio252839StreamListener(Radio252839 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    // Passes the item captured at creation along with the info, so late callbacks still refer to
    // the item that requested it.
    this.radio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 store the stream's URL. Other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastFailedUrl = url;
  }
}
