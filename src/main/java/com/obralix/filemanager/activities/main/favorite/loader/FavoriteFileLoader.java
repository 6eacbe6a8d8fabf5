/*
 * Reads all favorite bookmarks from the application's bookmark query and returns a FileInfo for
 * each one whose path still exists, file or folder. The list is built synchronously and not
 * cached, so each load reflects the current bookmarks.
 */
package com.obralix.filemanager.activities.main.favorite.loader;

import android.content.Context;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.bookmark.FileBookMark;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarked files and folders that still exist.
 */
public class FavoriteFileLoader extends BaseFileLoader {

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.lbl_favorites));
        rootInfo.setType("favorite");
        return rootInfo;
    }

    public FavoriteFileLoader(Context context, LoaderListener listener) {
        new LoaderBuilder(context, "favorite")
                .setListener(listener)
                .setUseCache(false)
                .setAsyncLoad(false)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        List<FileInfo> files = new ArrayList<>();
        for (FileBookMark bookMark : BaseApplication.getInstance().getManager().getFavoriteQuery().list()) {
            File file = new File(bookMark.getPathFile());
            // A missing path is only skipped; its bookmark record is left in place.
            if (file.exists()) {
                FileInfo info = FileDeleter.buildFileInfo(file, context);
                // The bookmark's own name replaces the file name. Its id is stored on the item,
                // which links the item to its bookmark record.
                info.setName(bookMark.getName());
                info.idFileMark = bookMark.getId();
                files.add(info);
            }
        }
        return files;
    }
}
