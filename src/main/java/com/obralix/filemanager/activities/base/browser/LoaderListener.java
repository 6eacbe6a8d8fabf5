/*
 * Callbacks that BaseFileLoader fires for load start, cache-hit finish, fresh or reused data, and
 * extra pages.
 */
package com.obralix.filemanager.activities.base.browser;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

public interface LoaderListener {
    void onLoadStarted();

    void onLoadFinished();

    void onDataChanged();

    void onFilesLoaded(List<FileInfo> files);
}
