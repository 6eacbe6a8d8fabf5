/*
 * Queries a MediaStore media table for paths, keeps existing files outside /system, and groups
 * them into a map from parent folder to files. loadData passes the flat list to onCacheLoaded,
 * which builds the map, and then returns one directory entry per folder. getFiles answers from
 * that same map, for the root, for all files or for one folder path. Each rebuild replaces the
 * whole map.
 */
package com.obralix.filemanager.activities.main.image.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Images from MediaStore, grouped by folder like AudioFileLoader; VideoFileLoader differs only in
 * its type and table.
 */
public class ImageFileLoader extends BaseFileLoader {
    /**
     * The table loadData queries; the public constructor passes the external images table.
     */
    private final Uri mediaUri;
    private Map<String, List<FileInfo>> folderMap = new HashMap<>();

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.txt_images));
        rootInfo.setType("image");
        return rootInfo;
    }

    public ImageFileLoader(Context context, LoaderListener listener) {
        this(context, listener, "image", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    protected ImageFileLoader(Context context, LoaderListener listener, String type, Uri mediaUri) {
        this.mediaUri = mediaUri;
        new LoaderBuilder(context, type)
                .setListener(listener)
                .setUseCache(true)
                .setAsyncLoad(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        List<FileInfo> files = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(mediaUri, new String[]{MediaStore.MediaColumns.DATA},
                FileOpener.getExclusionClause(context), null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                File file = new File(path);
                // Rows whose file no longer exists are left out, and so is anything under /system.
                if (file.exists() && !path.startsWith("/system")) {
                    files.add(FileDeleter.buildFileInfo(file, context));
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        onCacheLoaded(files);
        // The result is folder entries, not the images themselves, whatever the group setting.
        return buildFolderList();
    }

    @Override
    public List<FileInfo> getFiles(String key) {
        if ("root".equals(key)) {
            // The group-view setting chooses between one entry per folder and the flat list of
            // every image.
            return ViewUtils.isGroupMediaView(context) ? buildFolderList() : getAllFiles();
        } else if ("allfile".equals(key)) {
            return getAllFiles();
        } else if (key == null || key.isEmpty()) {
            return new ArrayList<>();
        } else {
            // Any other key is taken as a folder path, and a path not in the map returns null.
            return folderMap.get(key);
        }
    }

    private List<FileInfo> getAllFiles() {
        List<FileInfo> files = new ArrayList<>();
        // Groups are joined in the map's iteration order, so the flat list is not sorted by date
        // or name.
        for (List<FileInfo> list : folderMap.values()) {
            files.addAll(list);
        }
        return files;
    }

    /**
     * Rebuilds the folder map from a flat list.
     */
    @Override
    protected void onCacheLoaded(List<FileInfo> dataList) {
        Map<String, List<FileInfo>> map = new HashMap<>();
        for (FileInfo info : dataList) {
            String folder = new File(info.getPath()).getParent();
            if (!map.containsKey(folder)) map.put(folder, new ArrayList<>());
            // Example: a.jpg and b.jpg in one folder share their parent path as key, giving one
            // list of two entries. Each list is created on its first add, so every list holds at
            // least one file.
            map.get(folder).add(info);
        }
        folderMap = map;
    }

    private List<FileInfo> buildFolderList() {
        List<FileInfo> files = new ArrayList<>();
        for (String key : folderMap.keySet()) {
            List<FileInfo> children = folderMap.get(key);
            FileInfo info = new FileInfo(key, FileNameUtils.getFileName(key));
            info.isDirectory = true;
            // childFiles is the number of matching media rows in that folder, not the number of
            // all files in it.
            info.childFiles = children.size();
            // The thumbnail is the folder's last file.
            info.thumbnailPath = children.get(children.size() - 1).getPath();
            // The folder's own last-modified time from disk; File.lastModified gives 0 if the
            // folder cannot be read.
            info.modifyTime = new File(key).lastModified();
            files.add(info);
        }
        return files;
    }
}
