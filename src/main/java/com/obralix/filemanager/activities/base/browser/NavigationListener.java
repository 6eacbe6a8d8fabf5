package com.obralix.filemanager.activities.base.browser;

import com.obralix.filemanager.models.actionfile.FileInfo;

/**
 * Navigation actions a host screen provides; the path bar calls goHome and openLocation.
 */
public interface NavigationListener {
    void reload();

    void goHome();

    boolean canGoBack();

    FileBrowserFragment openLocation(FileInfo info);
}
