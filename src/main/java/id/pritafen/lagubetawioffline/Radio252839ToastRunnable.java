/*
 * Reports a failed track-info lookup on the Radio252839 screen, which serves as both the dialog
 * owner and the toast's context.
 */
package id.pritafen.lagubetawioffline;

import android.widget.Toast;

/**
 * Runnable used when track info cannot be obtained.
 */
final class Radio252839ToastRunnable
  implements Runnable
{
  final Radio252839 radio;

  Radio252839ToastRunnable(Radio252839 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Removes dialog 3 and shows a long toast.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
