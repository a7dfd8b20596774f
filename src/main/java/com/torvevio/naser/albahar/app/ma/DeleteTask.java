/*
 * Runs one File.delete call on the AsyncTask worker and passes its boolean result to an optional
 * callback.
 */
package com.torvevio.naser.albahar.app.ma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false both when the file was missing
        // and when it couldn't be removed, so false doesn't tell these cases apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        if (callback != null) {
            callback.onDeleteResult(isDeleted);
        }
    }
}
