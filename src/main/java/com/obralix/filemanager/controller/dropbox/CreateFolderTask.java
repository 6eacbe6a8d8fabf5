package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.utils.Logger;

/**
 * Creates the Dropbox folder at the full path given to execute (files/create_folder_v2).
 */
public class CreateFolderTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private DbxClientV2 client;
    private CreateFolderCallback callback;
    private Exception error;

    public interface CreateFolderCallback {
        void onSuccess();

        void onError(Exception e);
    }

    public CreateFolderTask(Context context, DbxClientV2 client, CreateFolderCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            client.files().createFolderV2(params[0]);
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
