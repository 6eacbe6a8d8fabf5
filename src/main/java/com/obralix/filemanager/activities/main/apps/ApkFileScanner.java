package com.obralix.filemanager.activities.main.apps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Define a task to scan all apk files on your device
 * Use MediaStore API
 */

public class ApkFileScanner {

    private Context context;
    private List<FileInfo> apkFiles = new ArrayList<>();
    private long otherSize = 0, systemSize = 0;

    public ApkFileScanner(Context context) {
        this.context = context;
    }

    /**
     * Refills apkFiles and both size totals from MediaStore, newest modification first. Any
     * exception ends the scan silently and keeps what was collected so far.
     */
    public void scan() {
        try {
            apkFiles.clear();
            systemSize = 0;
            otherSize = 0;
            Uri filesUri;
            filesUri = MediaStore.Files.getContentUri("external");
            // Matches on the stored path ending in .apk, so rows whose file is gone still come
            // back; hence the exists check.
            Cursor cursor = context.getContentResolver().query(filesUri, null, MediaStore.Files.FileColumns.DATA + " LIKE '%.apk' ", null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                cursor.moveToFirst();//FIRST RECORD
                while (cursor.isAfterLast() == false)// not crossed LAST RECORD yet
                {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    File file = new File(path);
                    boolean isSystemFile = FileUtils.isSystemPath(context, path);
                    if (file.exists()) {
                        FileInfo info = new FileInfo(path, file.getName());
                        info.sizeFile = file.length();
                        info.isDirectory = false;
                        apkFiles.add(info);
                        // Apks on a system path add to systemSize, all others to otherSize.
                        if (isSystemFile) {
                            systemSize += file.length();
                        } else {
                            otherSize += file.length();
                        }
                    }
                    cursor.moveToNext(); //point to next record
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    public long getSystemSize() {
        return systemSize;
    }

    public long getOtherSize() {
        return otherSize;
    }
}
