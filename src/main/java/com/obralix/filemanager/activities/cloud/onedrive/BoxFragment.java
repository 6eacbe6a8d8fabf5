/*
 * Fits the generic cloud browser to Box. It lists through BoxManager, with "0" as the root id, and
 * converts each BoxItem into a FileCloudInfo for display. File operations go to the manager with
 * the items turned back into Box entries, and the download methods cast them to BoxFile. Copy and
 * move first run the base class step, and then pass the destination folder's id to the manager.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.cloud.BoxManager;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Box browser, working through BoxManager; "0" is the Box root folder.
 */
public class BoxFragment extends CloudBrowserFragment<BoxItem, BoxManager> {

    @Override
    String rootId() {
        return "0";
    }

    @Override
    String getServiceType() {
        return "BOX";
    }

    @Override
    BoxManager createManager() {
        // The fragment is handed to the manager together with the shared cache under the "BOX"
        // key.
        return new BoxManager(getActivity(), null, this, CacheManager.getCache("BOX"));
    }

    @Override
    boolean loadFolder(String folderId, boolean isFirstLoad) {
        return manager.loadFolder(folderId, isFirstLoad);
    }

    @Override
    public void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items) {
        showEntries(folderId, items);
    }

    /**
     * Copies only the id, the folder flag and the name; a BoxFolder counts as a directory.
     */
    @Override
    FileCloudInfo toCloudInfo(BoxItem entry) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = entry.getId();
        info.isDirectory = entry instanceof BoxFolder;
        info.setName(entry.getName());
        return info;
    }

    @Override
    void createFolder(String name) {
        manager.createFolder(currentFolderId(), name);
    }

    @Override
    String getLocalPath(BoxItem entry) {
        // The entry must be a file; a folder fails the cast.
        return manager.getLocalPath((BoxFile) entry);
    }

    @Override
    void download(BoxItem entry, String action) {
        manager.download((BoxFile) entry, action);
    }

    @Override
    void downloadFiles(List<BoxItem> entries) {
        List<BoxFile> files = new ArrayList<>();
        // Every entry must be a BoxFile, or the cast throws before any download starts.
        for (BoxItem entry : entries) files.add((BoxFile) entry);
        manager.downloadFiles(files);
    }

    @Override
    void uploadFiles(String folderId, List<String> paths) {
        manager.uploadFiles(folderId, paths);
    }

    @Override
    public void renameItem(FileInfo item, String name) {
        manager.renameItem(toEntry(item), name);
    }

    @Override
    public void copyItems(List<FileInfo> items, FileInfo toFolder) {
        super.copyItems(items, toFolder);
        // toFolder must be a FileCloudInfo, as the destination dialog supplies, because its id
        // names the target folder.
        manager.copyItems(((FileCloudInfo) toFolder).id, toEntries(items));
    }

    @Override
    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        super.moveItems(items, toFolder);
        manager.moveItems(((FileCloudInfo) toFolder).id, toEntries(items));
    }

    @Override
    public void deleteItems(List<FileInfo> items) {
        // Unlike copy and move, this goes straight to the manager with no base class step.
        manager.deleteItems(toEntries(items));
    }
}
