package id.pritafen.lagubetawioffline;

import android.widget.Toast;

final class Radio252841$18
        implements Runnable {
    final Radio252841 radio;

    Radio252841$18(Radio252841 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message shows.
        Toast.makeText(radio,
                id.pritafen.lagubetawioffline.R.string.unable_to_get_track_info, 1).show();
    }
}
