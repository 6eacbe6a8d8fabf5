/*
 * Limits DocumentFileLoader's MediaStore query to files modified within the last DAYS days. Only
 * the selection is overridden; the sort order comes from the base class. createRootInfo builds the
 * entry for the whole list.
 */
package com.obralix.filemanager.activities.main.recent.loader;

import android.content.Context;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

/**
 * Files added or changed in the last DAYS days, newest first.
 */
public class RecentFileLoader extends DocumentFileLoader {
    /**
     * Turned into seconds at query time, so the window moves with the clock on every query.
     */
    static final int DAYS = 30;

    public static FileInfo createRootInfo() {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(BaseApplication.getAppContext().getString(R.string.txt_recent));
        rootInfo.setType("file_recent");
        return rootInfo;
    }

    public RecentFileLoader(Context context, LoaderListener listener) {
        super(context, listener, "file_recent");
    }

    @Override
    protected String getSelection() {
        // date_modified is in seconds
        long since = System.currentTimeMillis() / 1000 - DAYS * 24L * 3600;
        // The cutoff is computed on each call; for example, at 1,700,000,000 s it is 1,700,000,000
        // − 2,592,000 = 1,697,408,000, giving "date_modified >= 1697408000".
        return MediaStore.Files.FileColumns.DATE_MODIFIED + " >= " + since;
    }
}
