package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.utils.Logger;

/**
 * Deletes the Dropbox items whose paths are given to execute (files/delete_v2), stopping at the
 * first failure.
 */
public class DeleteTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private DbxClientV2 client;
    private DeleteCallback callback;
    private Exception error;

    public interface DeleteCallback {
        void onSuccess();

        void onError(Exception e);
    }

    public DeleteTask(Context context, DbxClientV2 client, DeleteCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... paths) {
        try {
            for (String path : paths) {
                client.files().deleteV2(path);
            }
        } catch (Exception e) {
            Logger.error(e);
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess();
        }
    }
}
