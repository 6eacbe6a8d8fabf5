/*
 * A DropboxTask whose run copies the listed paths one call at a time, in list order, on the client
 * given to DropboxTask.
 */
package com.obralix.filemanager.controller.dropbox;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

import java.util.List;

/**
 * Copies each Dropbox path into the destination folder under its own name (files/copy_v2).
 */
public class CopyTask extends DropboxTask {
    private String destPath;
    private List<String> paths;

    public interface CopyCallback extends Callback {
    }

    public CopyTask(Context context, String destPath, List<String> paths, DbxClientV2 client, CopyCallback callback) {
        super(client, callback);
        this.destPath = destPath;
        this.paths = paths;
    }

    @Override
    void run(String... params) throws Exception {
        for (String path : paths) {
            // Example: path "/a/b.txt" with destPath "/dest" copies to "/dest/b.txt". A path
            // without '/' keeps the whole string, since lastIndexOf returns -1.
            client.files().copyV2(path, destPath + "/" + path.substring(path.lastIndexOf('/') + 1));
        }
    }
}
