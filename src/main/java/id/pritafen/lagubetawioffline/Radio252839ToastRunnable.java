package id.pritafen.lagubetawioffline;

import android.widget.Toast;

/**
 * Runnable used when track info cannot be obtained.
 */
final class Radio252839ToastRunnable
  implements Runnable
{
  final Radio252839 radio;

  Radio252839ToastRunnable(Radio252839 paramRadio252839)
  {
    this.radio = paramRadio252839;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
