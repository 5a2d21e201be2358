package id.pritafen.lagubetawioffline;

import android.os.AsyncTask;

/**
 * Base of the tasks that the screens keep in their track-info field while the "Track info" progress
 * dialog is up, and cancel when it is cancelled or the screen goes away. Each task hands its result to
 * its callback on the UI thread; a cancelled task calls nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {
}
