/*
 * One callback per menu action. Actions that can work on several files take a list; the others
 * take a single file.
 */
package com.obralix.filemanager.controller;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Actions of the cloud "more" popup (CloudMoreMenuController).
 */
public interface CloudMenuListener {
    void onBeforeMenuAction();

    void onOpen(FileInfo file);

    void onRename(FileInfo file);

    void onDownload(List<FileInfo> files);

    /**
     * Takes the target folder, not the files to send.
     */
    void onUpload(FileInfo folder);

    void onCopyTo(List<FileInfo> files);

    void onMoveTo(List<FileInfo> files);

    void onShare(FileInfo file);

    void onDelete(List<FileInfo> files);
}
