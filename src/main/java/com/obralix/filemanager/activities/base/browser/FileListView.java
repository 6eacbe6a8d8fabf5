/*
 * Display operations through which FileNavigator shows a title, a loading state, an empty message
 * or file lists.
 */
package com.obralix.filemanager.activities.base.browser;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

public interface FileListView {
    void setTitle(String title);

    void refreshFiles(List<FileInfo> files);

    void showMessage(String message);

    void showFiles(List<FileInfo> files);

    void showLoading();
}
