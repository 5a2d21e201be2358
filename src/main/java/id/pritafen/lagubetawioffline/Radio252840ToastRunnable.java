package id.pritafen.lagubetawioffline;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved.
 */
final class Radio252840ToastRunnable implements Runnable {

	final Radio252840 radio;
	
	Radio252840ToastRunnable(final Radio252840 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The activity serves as the Context. Toast needs a thread with a Looper, normally the UI
        // thread.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
