/*
 * Connects the shared cloud browser to Dropbox. The base class asks for a manager, folder loads
 * and item operations, and each override forwards the call to DropboxManager, which reports a
 * loaded folder back through onDropboxFolderLoaded. Entries are identified by their display path.
 * The id that toCloudInfo puts into each FileCloudInfo is what rename, copy, move and delete later
 * send back to the manager. File-only actions cast entries to FileMetadata.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.cloud.DropboxManager;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropbox browser, working through DropboxManager; a folder or file is known by its path.
 */
public class DropboxFragment extends CloudBrowserFragment<Metadata, DropboxManager> {

    @Override
    String rootId() {
        return "";
    }

    @Override
    String getServiceType() {
        return "DROPBOX";
    }

    /**
     * The client is built from the stored token.
     */
    @Override
    DropboxManager createManager() {
        // The manager gets this fragment as its callback target and the cache registered under
        // "DROPBOX", the same string getServiceType returns.
        DropboxManager dropboxManager = new DropboxManager(getActivity(), null, this, CacheManager.getCache("DROPBOX"));
        dropboxManager.saveAuthToken();
        return dropboxManager;
    }

    @Override
    boolean loadFolder(String folderId, boolean isFirstLoad) {
        return manager.loadFolder(folderId, isFirstLoad);
    }

    @Override
    public void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> entries) {
        // Every completed load is shown, whether or not it is the first load of that folder.
        showEntries(path, entries);
    }

    @Override
    FileCloudInfo toCloudInfo(Metadata entry) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = entry.getPathDisplay();
        // Any metadata that is not a FolderMetadata, including deleted-entry metadata, is treated
        // as a file.
        info.isDirectory = entry instanceof FolderMetadata;
        info.setName(entry.getName());
        // Only files carry a server modification time, so for folders modifyTime keeps its
        // default. The Date is converted to epoch milliseconds.
        if (entry instanceof FileMetadata) info.modifyTime = ((FileMetadata) entry).getServerModified().getTime();
        return info;
    }

    @Override
    void createFolder(String name) {
        manager.createFolder(currentFolderId(), name);
    }

    @Override
    String getLocalPath(Metadata entry) {
        // The entry must be a file; a folder entry would fail the FileMetadata cast.
        return manager.getLocalPath((FileMetadata) entry);
    }

    @Override
    void download(Metadata entry, String action) {
        manager.download((FileMetadata) entry, action);
    }

    @Override
    void downloadFiles(List<Metadata> entries) {
        List<FileMetadata> files = new ArrayList<>();
        // Every entry is cast before the manager is called, so a single folder in the list makes
        // the call throw before any download starts.
        for (Metadata entry : entries) files.add((FileMetadata) entry);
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
        // The base class's copy handling runs first. The manager then copies the items by id into
        // the destination's path.
        super.copyItems(items, toFolder);
        manager.copyItems(((FileCloudInfo) toFolder).id, ids(items));
    }

    @Override
    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        super.moveItems(items, toFolder);
        manager.moveItems(((FileCloudInfo) toFolder).id, ids(items));
    }

    @Override
    public void deleteItems(List<FileInfo> items) {
        // Deletion hands the manager the ids as an array rather than a list.
        manager.deleteItems(ids(items).toArray(new String[0]));
    }
}
