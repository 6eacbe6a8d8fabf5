package com.obralix.filemanager.activities.cloud;

import com.obralix.filemanager.models.onedrive.FileOneDrive;

import java.util.List;

/**
 * Listings of every cloud manager: Dropbox and Box through CloudEntriesListener, Google Drive
 * through CloudCallback2, OneDrive through onFolderLoaded.
 */
public interface CloudListener extends CloudEntriesListener, CloudCallback2 {
    void onFolderLoaded(String id, String name, boolean completed, List<FileOneDrive> items);
}
