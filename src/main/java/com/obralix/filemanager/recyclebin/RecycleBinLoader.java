/*
 * Lists trashed files for the recycle bin screen by handing FileDeleter.listTrash to the base
 * loader. The loader is set up to load synchronously and without a cache, so each load reads the
 * trash as it is at that moment. createRootInfo builds the pseudo-folder entry that stands for the
 * bin itself.
 */
package com.obralix.filemanager.recyclebin;

import android.content.Context;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

/**
 * The items in the recycle bin, with their original path and delete time.
 */
public class RecycleBinLoader extends BaseFileLoader {

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.lbl_recycle_bin));
        rootInfo.setType("recycler_bin");
        return rootInfo;
    }

    public RecycleBinLoader(Context context, LoaderListener listener) {
        new LoaderBuilder(context, "recycler_bin")
                .setListener(listener)
                .setUseCache(false)
                .setAsyncLoad(false)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        return FileDeleter.listTrash();
    }
}
