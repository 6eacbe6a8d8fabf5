package com.obralix.filemanager.activities.cloud;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

/**
 * Listings and changes reported by the Dropbox and Box managers.
 */
public interface CloudEntriesListener {
    void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items);

    void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> entries);

    void reload(boolean force);
}
