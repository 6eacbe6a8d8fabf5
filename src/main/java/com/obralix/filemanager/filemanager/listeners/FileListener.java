package com.obralix.filemanager.filemanager.listeners;

import android.view.View;

import com.obralix.filemanager.models.actionfile.FileInfo;

/**
 * File-menu actions on the items of a list: open, select, select all, SD-card access.
 */
public interface FileListener {
    void onOpen(View view, FileInfo fileInfo);

    void onSelectItem(FileInfo fileInfo);

    void onSelectAll();

    void onRequestPermission();
}
