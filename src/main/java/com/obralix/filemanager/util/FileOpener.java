package com.obralix.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opens files in other apps and keeps MediaStore in step with files the app writes.
 */
public class FileOpener {

    /**
     * A content Uri of the file that other apps may read (the app's FileProvider).
     */
    public static Uri getContentUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    public static Intent buildViewIntent(Context context, String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(context, path), mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openFile(Context context, String path) {
        context.startActivity(buildViewIntent(context, path));
    }

    public static void open(Context context, String path) {
        openFile(context, path);
    }

    /**
     * MediaStore condition that leaves out files in hidden folders, unless hidden files are shown.
     */
    public static String getExclusionClause(Context context) {
        if (AppSettings.isShowHiddenFiles(context)) return "1=1";
        return MediaStore.MediaColumns.DATA + " NOT LIKE '%/.%'";
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void addToMediaStore(Context context, String path) {
        scanFile(context, path);
    }
}
