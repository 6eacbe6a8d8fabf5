/*
 * Lists APK files on external storage by asking MediaStore for paths ending in .apk, minus
 * whatever FileOpener's exclusion clause filters out. It drops rows whose file no longer exists on
 * disk. The constructor registers the loader under the "app" key with caching and async loading
 * through LoaderBuilder, and createRootInfo builds the virtual root entry for this category.
 */
package com.obralix.filemanager.activities.main.apps.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obralix.filemanager.activities.base.browser.BaseFileLoader;
import com.obralix.filemanager.activities.base.browser.LoaderListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkFileLoader extends BaseFileLoader {

    /**
     * Virtual root entry: its path is the literal "root" rather than a real directory, and its
     * type "app" matches the loader key.
     */
    public static FileInfo createRootInfo(Context context) {
        FileInfo rootInfo = new FileInfo();
        rootInfo.setPath("root");
        rootInfo.setName(context.getString(R.string.txt_apps));
        rootInfo.setType("app");
        return rootInfo;
    }

    /**
     * Configuration is applied to this instance by LoaderBuilder.applyTo, not through fields set
     * here.
     */
    public ApkFileLoader(Context context, LoaderListener listener) {
        new LoaderBuilder(context, "app")
                .setListener(listener)
                .setUseCache(true)
                .setAsyncLoad(true)
                .applyTo(this);
    }

    @Override
    protected List<FileInfo> loadData() {
        List<FileInfo> fileInfoList = new ArrayList<>();
        try {
            Uri filesUri;
            filesUri = MediaStore.Files.getContentUri("external");
            // Rows are ordered newest DATE_MODIFIED first. Any query or row failure is swallowed,
            // and the files collected so far are returned.
            String sqlSelection = MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' "
                    + " AND " + FileOpener.getExclusionClause(context);
            Cursor cursor = context.getContentResolver().query(filesUri, null, sqlSelection, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                cursor.moveToFirst();//FIRST RECORD
                while (!cursor.isAfterLast())// not crossed LAST RECORD yet
                {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    // MediaStore can hold stale rows, so size and modifyTime come from the file
                    // itself and missing files are skipped.
                    if (file.exists()) {
                        FileInfo info = new FileInfo(path, file.getName());
                        info.sizeFile = file.length();
                        info.isDirectory = false;
                        info.modifyTime = file.lastModified();
                        fileInfoList.add(info);
                    }
                    cursor.moveToNext(); //point to next record
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return fileInfoList;
    }
}
