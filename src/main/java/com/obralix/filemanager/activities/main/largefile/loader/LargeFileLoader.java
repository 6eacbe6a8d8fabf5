/*
 * Narrows DocumentFileLoader's MediaStore query to files of at least MIN_SIZE bytes and sorts them
 * by size. It does this by overriding the selection and sort-order hooks. createRootInfo builds
 * the pseudo-folder entry that stands for the whole list.
 */
package com.obralix.filemanager.activities.main.largefile.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

/**
 * Files of MIN_SIZE or more, largest first.
 */
public class LargeFileLoader extends DocumentFileLoader {
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; the L suffix keeps the product in long arithmetic.
     */
    static final long MIN_SIZE = 10L * 1024 * 1024;

    /**
     * The name comes from the application context, so callers need no Context of their own.
     */
    public static FileInfo createRootInfo() {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(BaseApplication.getAppContext().getString(R.string.txt_large_file));
        rootInfo.setType("file_large");
        return rootInfo;
    }

    public LargeFileLoader(Context context, LoaderListener listener) {
        super(context, listener, "file_large");
    }

    @Override
    protected String getSelection() {
        // Builds a raw SQL clause, for example "_size >= 10485760", against MediaStore's size
        // column.
        return MediaStore.Files.FileColumns.SIZE + " >= " + MIN_SIZE;
    }

    @Override
    protected String getSortOrder() {
        // DESC puts the biggest file first.
        return MediaStore.Files.FileColumns.SIZE + " DESC";
    }
}
