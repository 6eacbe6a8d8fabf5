package com.obralix.filemanager.controller.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.utils.Logger;

/**
 * One Dropbox change (create, rename, copy, move, delete) off the main thread; the first failure
 * stops it and goes to the callback.
 */
abstract class DropboxTask extends AsyncTask<String, Void, Exception> {
    DbxClientV2 client;
    private Callback callback;

    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    DropboxTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    abstract void run(String... params) throws Exception;

    @Override
    protected Exception doInBackground(String... params) {
        try {
            run(params);
            return null;
        } catch (Exception e) {
            Logger.error(e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }
}
