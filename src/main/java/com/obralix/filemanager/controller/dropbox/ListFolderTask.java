/*
 * Lists only the sub-folders of one Dropbox folder off the main thread and reports them to a
 * CloudFileInfoCallback. onPreExecute announces the load, doInBackground walks every page of the
 * listing and keeps folder entries only, and onPostExecute hands over either the list or the error
 * message. A failure is kept in the error field between the background and main-thread steps.
 */
package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-folders of one Dropbox folder for the destination picker. Each folder comes back
 * as a FileCloudInfo whose id is its Dropbox path.
 */
public class ListFolderTask extends AsyncTask<Void, Void, List<FileInfo>> {
    private String path;
    private DbxClientV2 client;
    private CloudFileInfoCallback callback;
    private Exception error;

    public ListFolderTask(Context context, String path, DbxClientV2 client, CloudFileInfoCallback callback) {
        this.path = path;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onLoadStart(path);
    }

    @Override
    protected List<FileInfo> doInBackground(Void... params) {
        List<FileInfo> folders = new ArrayList<>();
        try {
            // The first call returns one page; later pages are fetched with the cursor of the page
            // before, until getHasMore is false.
            ListFolderResult result = client.files().listFolder(path);
            while (true) {
                for (Metadata entry : result.getEntries()) {
                    // Files and other entry kinds are skipped, so a folder that holds only files
                    // yields an empty list.
                    if (entry instanceof FolderMetadata) {
                        FileCloudInfo info = new FileCloudInfo();
                        info.id = entry.getPathDisplay();
                        info.setName(entry.getName());
                        info.isDirectory = true;
                        folders.add(info);
                    }
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
        } catch (Exception e) {
            Logger.error(e);
            // Folders collected before the failure are still returned, but onPostExecute drops
            // them because a set error takes the onLoadCancelled path with only the message.
            error = e;
        }
        return folders;
    }

    @Override
    protected void onPostExecute(List<FileInfo> folders) {
        if (error != null) {
            callback.onLoadCancelled(path, error.getMessage());
        } else {
            callback.onFoldersLoaded(path, folders);
        }
    }
}
