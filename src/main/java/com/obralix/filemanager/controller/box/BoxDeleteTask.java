/*
 * A BoxTask whose run deletes the selected items one request at a time, in list order. The first
 * BoxException ends the loop, so earlier items are already gone and later ones stay in place, and
 * BoxTask then shows the toast instead of reloading.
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

import java.util.List;

/**
 * Deletes each item, folders with their content (DELETE files/{id}, folders/{id}?recursive=true).
 */
public class BoxDeleteTask extends BoxTask {
    private List<BoxItem> items;

    public BoxDeleteTask(Context context, BoxApiFolder folderApi, BoxApiFile fileApi, List<BoxItem> items, CloudEntriesListener listener) {
        super(context, folderApi, fileApi, listener, R.string.message_delete_failed);
        this.items = items;
    }

    @Override
    void run(String... params) throws BoxException {
        for (BoxItem item : items) {
            // Only BoxFolder items get the recursive folder request; every other item goes to the
            // file endpoint, which takes no such flag.
            if (item instanceof BoxFolder) {
                folderApi.getDeleteRequest(item.getId()).setRecursive(true).send();
            } else {
                fileApi.getDeleteRequest(item.getId()).send();
            }
        }
    }
}
