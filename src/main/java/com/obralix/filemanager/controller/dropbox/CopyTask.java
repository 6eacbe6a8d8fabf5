package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.utils.Logger;

import java.util.List;

/**
 * Copies each Dropbox path into the destination folder under its own name (files/copy_v2),
 * stopping at the first failure.
 */
public class CopyTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String destPath;
    private List<String> paths;
    private DbxClientV2 client;
    private CopyCallback callback;
    private Exception error;

    public interface CopyCallback {
        void onSuccess();

        void onError(Exception e);
    }

    public CopyTask(Context context, String destPath, List<String> paths, DbxClientV2 client, CopyCallback callback) {
        this.context = context;
        this.destPath = destPath;
        this.paths = paths;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            for (String path : paths) {
                client.files().copyV2(path, destPath + "/" + path.substring(path.lastIndexOf('/') + 1));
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
