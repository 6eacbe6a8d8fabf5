/*
 * Connects the shared cloud browser to Google Drive, forwarding folder loads and item operations
 * to GoogleDriveManager, which reports results back through onFilesLoaded. Items are identified by
 * Drive file ids, and toCloudInfo maps each Drive File into the FileCloudInfo the list shows.
 * Unlike the Dropbox browser, it delegates readiness to the manager, and move and delete hand over
 * entries rather than ids.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import com.google.api.services.drive.model.File;
import com.obralix.filemanager.controller.manager.GoogleDriveManager;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Google Drive browser, the counterpart of OneDriveFragment, working through GoogleDriveManager.
 */
public class GoogleDriveFragment extends CloudBrowserFragment<File, GoogleDriveManager> {
    /**
     * Drive marks folders by this MIME type rather than by a separate flag.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    @Override
    String rootId() {
        // "root" is the Drive API's alias for the user's top-level folder.
        return "root";
    }

    @Override
    String getServiceType() {
        return "GOOGLE_DRIVE";
    }

    @Override
    GoogleDriveManager createManager() {
        // No cache is passed to the manager, unlike the Dropbox browser.
        return new GoogleDriveManager(getActivity(), null, this, null);
    }

    @Override
    boolean loadFolder(String folderId, boolean isFirstLoad) {
        return manager.loadFolder(folderId, isFirstLoad);
    }

    /**
     * A failed load keeps the list.
     */
    @Override
    public void onFilesLoaded(String folderId, boolean cancelled, List<File> items) {
        if (!cancelled) showEntries(folderId, items);
    }

    @Override
    FileCloudInfo toCloudInfo(File file) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = file.getId();
        // Calling equals on the constant means a file with no MIME type does not throw; it is then
        // treated as a file.
        info.isDirectory = FOLDER.equals(file.getMimeType());
        info.setName(file.getName());
        // The modified time is null when it is absent from the response, and modifyTime then keeps
        // its default; otherwise getValue gives epoch milliseconds.
        if (file.getModifiedTime() != null) info.modifyTime = file.getModifiedTime().getValue();
        return info;
    }

    @Override
    boolean isReady() {
        return manager.isReady();
    }

    @Override
    void createFolder(String name) {
        manager.createFolder(currentFolderId(), name);
    }

    @Override
    String getLocalPath(File file) {
        return manager.getLocalPath(file);
    }

    @Override
    void download(File file, String action) {
        manager.download(file, action);
    }

    @Override
    void downloadFiles(List<File> files) {
        manager.downloadFiles(files);
    }

    @Override
    void uploadFiles(String folderId, List<String> paths) {
        manager.uploadFiles(folderId, paths);
    }

    @Override
    public void renameItem(FileInfo item, String name) {
        manager.renameItem(((FileCloudInfo) item).id, name);
    }

    @Override
    public void copyItems(List<FileInfo> items, FileInfo toFolder) {
        super.copyItems(items, toFolder);
        // Copy sends ids, while move and delete below pass entries converted back from the items.
        manager.copyItems(((FileCloudInfo) toFolder).id, ids(items));
    }

    @Override
    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        super.moveItems(items, toFolder);
        manager.moveItems(((FileCloudInfo) toFolder).id, toEntries(items));
    }

    @Override
    public void deleteItems(List<FileInfo> items) {
        manager.deleteItems(toEntries(items));
    }
}
