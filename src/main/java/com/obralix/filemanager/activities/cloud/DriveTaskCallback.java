package com.obralix.filemanager.activities.cloud;

import com.google.api.services.drive.model.File;

import java.util.List;

/**
 * Results of the Google Drive tasks.
 */
public interface DriveTaskCallback {
    void onTaskFinished(boolean success);

    void onFilesLoaded(String folderId, boolean cancelled, List<File> files);
}
