/*
 * A BoxTask that holds one item. Its run sends a single rename request, chosen by whether the item
 * is a BoxFolder, and BoxTask then reloads the listing or shows the rename-failure toast.
 */
package com.obralix.filemanager.controller.box;

import android.content.Context;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanagerpro.v2.R;

/**
 * Gives the item the name passed as the parameter (PUT files|folders/{id} with name).
 */
public class BoxRenameTask extends BoxTask {
    private BoxItem item;

    public BoxRenameTask(Context context, BoxItem item, BoxApiFolder folderApi, BoxApiFile fileApi, CloudEntriesListener listener) {
        super(context, folderApi, fileApi, listener, R.string.message_rename_failed);
        this.item = item;
    }

    @Override
    void run(String... params) throws BoxException {
        // execute must receive the new name as its first argument.
        if (item instanceof BoxFolder) {
            folderApi.getRenameRequest(item.getId(), params[0]).send();
        } else {
            fileApi.getRenameRequest(item.getId(), params[0]).send();
        }
    }
}
