package com.obralix.filemanager.activities.cloud;

import com.obralix.filemanager.models.onedrive.FileOneDrive;

import java.util.List;

/**
 * Listings of every cloud manager: Dropbox and Box through CloudEntriesListener, Google Drive
 * through DriveTaskCallback, OneDrive through onFolderLoaded.
 */
public interface CloudListener extends CloudEntriesListener, DriveTaskCallback {
    void onFolderLoaded(String id, String name, boolean completed, List<FileOneDrive> items);
}
