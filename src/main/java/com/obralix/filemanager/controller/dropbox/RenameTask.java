package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Renames one Dropbox item in place: execute(path, newName) moves it to its own folder under the
 * new name (files/move_v2).
 */
public class RenameTask extends DropboxTask {

    public interface RenameCallback extends Callback {
    }

    public RenameTask(Context context, DbxClientV2 client, RenameCallback callback) {
        super(client, callback);
    }

    @Override
    void run(String... params) throws Exception {
        String path = params[0];
        client.files().moveV2(path, path.substring(0, path.lastIndexOf('/')) + "/" + params[1]);
    }
}
