/*
 * Deletes a batch of paths on an AsyncTask background thread and reports one combined result to a
 * DeleteCallback.
 */
package com.valdelio.lgushintagisulofln;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is executed with, off the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        /** Called on the main thread; deleted is true when every file was deleted. */
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; a missing
            // file counts as a failure, and an empty batch gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
