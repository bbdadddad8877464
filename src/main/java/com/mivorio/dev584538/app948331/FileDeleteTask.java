package com.mivorio.dev584538.app948331;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** True when no named file exists afterwards; a null path counts as a failure. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allGone = true;
        for (String path : paths) {
            if (path == null) {
                allGone = false;
                continue;
            }
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                allGone = false;
            }
        }
        return allGone;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result != null && result);
        }
    }
}
