/*
 * Deletes files off the main thread with AsyncTask and hands one combined result to a callback on
 * the main thread.
 */
package com.norverex.romadhonaikhodijah;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files at the paths given off the main thread, then reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        // result is true when every file was deleted.
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. With no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; callback must not be null.
        callback.onResult(result);
    }
}
