/*
 * A BoxTask that needs only the folder API, so it hands BoxTask a null file API. Its run makes one
 * create request, and BoxTask turns the outcome into a reload or a failure toast.
 */
package com.obralix.filemanager.controller.box;

import android.content.Context;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanagerpro.v2.R;

/**
 * Creates the folder named by the parameter in the parent folder (POST folders).
 */
public class BoxCreateFolderTask extends BoxTask {
    private String parentId;

    public BoxCreateFolderTask(Context context, String parentId, BoxApiFolder folderApi, CloudEntriesListener listener) {
        super(context, folderApi, null, listener, R.string.message_create_folder_failed);
        this.parentId = parentId;
    }

    @Override
    void run(String... params) throws BoxException {
        // execute must be given the new folder's name as its first argument.
        folderApi.getCreateRequest(parentId, params[0]).send();
    }
}
