/*
 * Background task that deletes the file named by its first path argument. When it finishes without
 * being cancelled, it reports the result to a DeleteCallback.
 */
package com.mivorio.dev94794.app96303;

import android.os.AsyncTask;

import java.io.File;

final class FileDeleteTask extends AsyncTask<String, Void, Boolean> implements Cancellable {
    private DeleteCallback listener;

    public FileDeleteTask(DeleteCallback callback) {
        this.listener = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        boolean success = false;
        // If the task is already cancelled, no deletion is attempted and the result is false.
        if (!isCancelled()) success = file.delete();
        return new Boolean(success);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!isCancelled() && listener != null) {
            listener.onDeleted(success);
        }
    }

    @Override
    protected void onCancelled() {
        // Clears the listener so it is not held after cancellation.
        this.listener = null;
    }
}
