/*
 * Wraps a single File.delete in an AsyncTask. The disk work runs in doInBackground, and the result
 * reaches the callback through onPostExecute.
 */
package id.pritafen.lagubetawioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether the
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void fileDelete(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false when the file is missing or
        // cannot be removed, so the callback gets false in both cases.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // Runs on the main thread after doInBackground returns.
        callback.fileDelete(deleted);
    }
}
