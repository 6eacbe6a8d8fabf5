package com.obralix.filemanager.activities.main;

import com.obralix.filemanager.models.actionfile.FileInfo;

/**
 * Callbacks for per-file actions, plus a per-file allowed check.
 */
public interface FileActionListener {
    void onCopy(FileInfo fileInfo);

    void onMove(FileInfo fileInfo);

    void onShare(FileInfo fileInfo);

    void onDelete(FileInfo fileInfo);

    boolean isActionAllowed(FileInfo fileInfo);
}
