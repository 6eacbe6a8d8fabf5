/*
 * Loads audio files from MediaStore under FileOpener's exclusion clause, skips paths starting with
 * /system, and groups the rest by parent folder in folderMap. getFiles then serves either
 * per-folder directory entries or a flat list of all files from that map. The map is filled either
 * by loadData or by onCacheLoaded, so getFiles has content only after one of them has run. The
 * loader is registered under the "audio" key with caching and async loading.
 */
package com.obralix.filemanager.activities.main.audio.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.utils.Logger;
import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFileLoader extends BaseFileLoader {

    /**
     * Maps an absolute folder path to the audio FileInfos found directly in it. It is rebuilt from
     * scratch on each load or cache restore.
     */
    private Map<String, List<FileInfo>> folderMap = new HashMap<>();

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.txt_audios));
        rootInfo.setType("audio");
        return rootInfo;
    }

    /**
     * As in the other loaders, LoaderBuilder applies context, listener and flags to this instance.
     */
    public AudioFileLoader(Context context, LoaderListener loaderListener) {
        new LoaderBuilder(context, "audio")
                .setListener(loaderListener)
                .setUseCache(true)
                .setAsyncLoad(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        try {
            Logger.debug("query File From Media");
            folderMap = new HashMap<>();
            String sqlSelection = FileOpener.getExclusionClause(context);
            String[] proj = {MediaStore.Audio.Media.DATA};
            String sortOrder = null;
            // A null sort order leaves row order to the provider, which also decides which file
            // ends up last in each folder list.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, sqlSelection, null, sortOrder);
            // An empty result makes moveToFirst return false, so the do-while body never runs on a
            // cursor with no rows.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    File file = new File(path);
                    // Missing files and anything under /system are left out of the map, so they
                    // appear in neither folder counts nor the flat list.
                    if (file.exists() && !path.startsWith("/system")) {
                        FileInfo info = new FileInfo(file.getPath(), file.getName());
                        info.isDirectory = false;
                        info.sizeFile = file.length();
                        info.modifyTime = file.lastModified();
                        String folder = file.getParentFile().getAbsolutePath();
                        List<FileInfo> list;
                        if (!folderMap.containsKey(folder)) {
                            list = new ArrayList<>();
                            folderMap.put(file.getParent(), list);
                        } else {
                            list = folderMap.get(folder);
                        }
                        list.add(info);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        //Generate audio child folder;
        return buildFolderList();
    }

    @Override
    public List<FileInfo> getFiles(String key) {
        // "root" and "allfile" are compared with the literal first, so a null key gets past both
        // and reaches the null-or-empty check below.
        if ("root".equals(key)) { //Root Folder
            //Return folder audios
            if (ViewUtils.isGroupMediaView(context)) {
                return buildFolderList();
            } else {
                //Return All
                return getAllFiles();
            }
        } else if ("allfile".equals(key)) {//Virtual Folder
            return getAllFiles();
        } else if (key == null || key.isEmpty()) {
            return new ArrayList<>();
        } else {//Folder with path
            // Any other key is treated as a folder path, and a path missing from the map returns
            // null rather than an empty list.
            return folderMap.get(key);
        }
    }

    private List<FileInfo> getAllFiles() {
        List<FileInfo> files = new ArrayList<>();
        for (String key : folderMap.keySet()) {
            files.addAll(folderMap.get(key));
        }
        return files;
    }

    @Override
    protected void onCacheLoaded(List<FileInfo> dataList) {
        // Cached entries are regrouped by parent directory exactly as loadData does, so getFiles
        // works after a cache hit without a new MediaStore query.
        folderMap = new HashMap<>();
        for (FileInfo info : dataList) {
            File file = new File(info.getPath());
            String folder = file.getParentFile().getAbsolutePath();
            List<FileInfo> list;
            if (!folderMap.containsKey(folder)) {
                list = new ArrayList<>();
                folderMap.put(file.getParent(), list);
            } else {
                list = folderMap.get(folder);
            }
            list.add(info);
        }
    }

    private List<FileInfo> buildFolderList() {
        List<FileInfo> files = new ArrayList<>();
        for (String key : folderMap.keySet()) {
            FileInfo info = new FileInfo();
            info.setPath(key);
            info.isDirectory = true;
            info.setName(FileNameUtils.getFileName(key));
            // Example: a folder holding 4 files gives childFiles 4, and the thumbnail below is
            // taken from index 3, the last file added.
            info.childFiles = folderMap.get(key) == null ? 0 : folderMap.get(key).size();
            try {
                // For a missing or empty list the index is -1 or the get throws. The exception is
                // logged and thumbnailPath stays unset.
                info.thumbnailPath = folderMap.get(key).get(info.childFiles - 1).getPath();
            } catch (Exception e) {
                Logger.log(e);
            }
            // The folder's own timestamp is used here, not the newest of its files.
            info.modifyTime = new File(key).lastModified();
            files.add(info);
        }
        return files;
    }

}
