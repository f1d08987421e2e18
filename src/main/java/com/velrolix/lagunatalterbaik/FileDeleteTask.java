/*
 * Calls File.delete on the path passed to execute on a background thread, then hands the result to
 * the callback on the main thread.
 */
package com.velrolix.lagunatalterbaik;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then answers whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> implements CacheTask {

    public interface DeleteCallback {
        void onDeleteComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete gives false for a missing file or a non-empty
        // folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteComplete(deleted);
    }
}
