package com.obralix.filemanager.activities.cloud;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Folder listing for the destination dialog; the folders are FileCloudInfo entries.
 */
public interface CloudFileInfoCallback {
    void onLoadStart(String folderId);

    void onFoldersLoaded(String parentId, List<FileInfo> folders);

    void onLoadCancelled(String folderId, String reason);
}
