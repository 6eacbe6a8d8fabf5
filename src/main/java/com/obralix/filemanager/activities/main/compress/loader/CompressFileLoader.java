/*
 * Lists zip archives from MediaStore. It reuses DocumentFileLoader's query, existence check,
 * newest-first order and caching, and changes only the loader type and the selection.
 */
package com.obralix.filemanager.activities.main.compress.loader;

import android.content.Context;

import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

/**
 * Archives the app can extract (FileUtils.isArchive), newest first.
 */
public class CompressFileLoader extends DocumentFileLoader {

    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.lbl_compress));
        rootInfo.setType("compress");
        return rootInfo;
    }

    public CompressFileLoader(Context context, LoaderListener listener) {
        super(context, listener, "compress");
    }

    @Override
    protected String getSelection() {
        // Yields "(_data LIKE '%.zip')". With one term no OR is added, and only paths ending in
        // .zip are selected.
        return extensionClause("zip");
    }
}
