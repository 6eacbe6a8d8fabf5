package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.utils.Logger;

/**
 * Renames one Dropbox item in place: execute(path, newName) moves it to its own folder under the
 * new name (files/move_v2).
 */
public class RenameTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private DbxClientV2 client;
    private RenameCallback callback;
    private Exception error;

    public interface RenameCallback {
        void onSuccess();

        void onError(Exception e);
    }

    public RenameTask(Context context, DbxClientV2 client, RenameCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        String path = params[0];
        try {
            client.files().moveV2(path, path.substring(0, path.lastIndexOf('/')) + "/" + params[1]);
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
