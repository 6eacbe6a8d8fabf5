/*
 * Reuses GeneralFileLoader's folder listing, sorting and paging unchanged, only under the loader
 * type "favorite_pick".
 */
package com.obralix.filemanager.activities.main.favorite.loader;

import android.content.Context;

import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.main.files.loader.GeneralFileLoader;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

/**
 * The folders the favorite picker browses, from internal storage down.
 */
public class FavoritePickLoader extends GeneralFileLoader {

    public static FileInfo create(Context context) {
        // The starting entry is the internal storage directory under the favorites label. It is
        // marked as a directory and tagged with the picker's type.
        FileInfo info = new FileInfo(FileUtils.getInternalStoragePath(), context.getString(R.string.lbl_favorites));
        info.isDirectory = true;
        info.setType("favorite_pick");
        return info;
    }

    public FavoritePickLoader(Context context, LoaderListener listener) {
        super(context, listener, "favorite_pick");
    }
}
