/*
 * Deletes each given path on a background thread through AsyncTask, then passes one combined
 * boolean to the callback on the main thread.
 */
package com.selvario.kou.samo_zaein;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the loop never runs and the result is true.
        boolean success = true;
        for(String path : paths) {
            final File file = new File(path);
            // a file that is already gone counts as deleted
            if(!file.delete() && file.exists()) {
                // One failure makes the result false, but the loop goes on, so the remaining paths
                // are still tried.
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(callback != null) {
            callback.onResult(success);
        }
    }
}
