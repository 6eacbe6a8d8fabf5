package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Deletes the Dropbox items whose paths are given to execute (files/delete_v2).
 */
public class DeleteTask extends DropboxTask {

    public interface DeleteCallback extends Callback {
    }

    public DeleteTask(Context context, DbxClientV2 client, DeleteCallback callback) {
        super(client, callback);
    }

    @Override
    void run(String... paths) throws Exception {
        for (String path : paths) {
            client.files().deleteV2(path);
        }
    }
}
