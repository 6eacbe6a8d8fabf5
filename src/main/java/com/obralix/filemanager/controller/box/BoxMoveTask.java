/*
 * A BoxTask whose run sends one move request per item, in list order and one at a time. The first
 * BoxException stops the loop: items before it are already in the destination, the rest stay where
 * they were, and BoxTask shows a toast rather than reloading.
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
 * Moves each item into the destination folder (PUT files|folders/{id} with parent.id).
 */
public class BoxMoveTask extends BoxTask {
    private String destFolderId;
    private List<BoxItem> items;

    public BoxMoveTask(Context context, String destFolderId, List<BoxItem> items, BoxApiFolder folderApi, BoxApiFile fileApi, CloudEntriesListener listener) {
        super(context, folderApi, fileApi, listener, R.string.message_move_failed);
        this.destFolderId = destFolderId;
        this.items = items;
    }

    @Override
    void run(String... params) throws BoxException {
        for (BoxItem item : items) {
            // BoxFolder items use the folder endpoint; every other item is moved through the file
            // API.
            if (item instanceof BoxFolder) {
                folderApi.getMoveRequest(item.getId(), destFolderId).send();
            } else {
                fileApi.getMoveRequest(item.getId(), destFolderId).send();
            }
        }
    }
}
