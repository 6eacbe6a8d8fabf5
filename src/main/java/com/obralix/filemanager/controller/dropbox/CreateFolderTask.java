package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Creates the Dropbox folder at the full path given to execute (files/create_folder_v2).
 */
public class CreateFolderTask extends DropboxTask {

    public interface CreateFolderCallback extends Callback {
    }

    public CreateFolderTask(Context context, DbxClientV2 client, CreateFolderCallback callback) {
        super(client, callback);
    }

    @Override
    void run(String... params) throws Exception {
        client.files().createFolderV2(params[0]);
    }
}
