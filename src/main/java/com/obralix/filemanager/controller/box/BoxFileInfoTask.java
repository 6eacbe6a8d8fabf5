/*
 * Fills the destination picker with one Box folder's sub-folders. The callback hears onLoadStart
 * on the main thread first, then the items are fetched in the background, and only BoxFolder
 * entries are turned into directory FileCloudInfo objects. The error field carries a BoxException
 * from the background thread to onPostExecute, which then calls either onLoadCancelled or
 * onFoldersLoaded. Files in the folder never reach the callback.
 */
package com.obralix.filemanager.controller.box;

import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the sub-folders of one Box folder for the destination picker, each as a FileCloudInfo
 * with its Box id.
 */
public class BoxFileInfoTask extends AsyncTask<Void, Void, List<FileInfo>> {
    private String folderId;
    private BoxApiFolder folderApi;
    private CloudFileInfoCallback callback;
    /**
     * Written only in doInBackground and read only in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private Exception error;

    public BoxFileInfoTask(Context context, String folderId, BoxApiFolder folderApi, CloudFileInfoCallback callback) {
        this.folderId = folderId;
        this.folderApi = folderApi;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onLoadStart(folderId);
    }

    @Override
    protected List<FileInfo> doInBackground(Void... params) {
        List<FileInfo> folders = new ArrayList<>();
        try {
            for (BoxItem item : folderApi.getItemsRequest(folderId).send()) {
                if (item instanceof BoxFolder) {
                    FileCloudInfo info = new FileCloudInfo();
                    info.id = item.getId();
                    info.setName(item.getName());
                    info.isDirectory = true;
                    folders.add(info);
                }
            }
        } catch (BoxException e) {
            Logger.error(e);
            // The list returned on this path is ignored, because a set error sends the callback
            // down the cancelled path with the exception's message.
            error = e;
        }
        return folders;
    }

    @Override
    protected void onPostExecute(List<FileInfo> folders) {
        if (error != null) {
            callback.onLoadCancelled(folderId, error.getMessage());
        } else {
            callback.onFoldersLoaded(folderId, folders);
        }
    }
}
