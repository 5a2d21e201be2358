package id.pritafen.lagubetawioffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of any info dialog.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio438625 owner;

    UnableToGetTrackInfoRunnable(Audio438625 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio438625.DIALOG_PROGRESS);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
