/*
 * Runs on an AsyncTask: doInBackground deletes each path and folds the outcomes into one flag,
 * which onPostExecute hands to the listener on the main thread.
 */
package com.Mivorio.suara.mobilelegend;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them are gone. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // delete() also returns false for a file that never existed; the exists() check counts
            // that as deleted, so only a file still present afterwards makes the result false.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
