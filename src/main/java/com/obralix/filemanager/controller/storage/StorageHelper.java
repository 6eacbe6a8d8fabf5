package com.obralix.filemanager.controller.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;
import com.utils.ToastUtils;

import java.io.File;

/**
 * Storage checks and the writes that may need the SD card's document tree ("TREE_URI").
 */
public class StorageHelper {

    /**
     * A path on the SD card, which apps may write only through the picked document tree.
     */
    public static boolean isPathLocked(Context context, String path) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && path != null
                && FileUtils.isSdCardPath(context, path);
    }

    /**
     * The SD-card root picked in the system folder picker, kept as TREE_URI.
     */
    public static boolean isPermissionGranted(Context context) {
        return !Prefs.getString(context, "TREE_URI", "").isEmpty();
    }

    public static String getSdCardPath(Context context) {
        return FileUtils.getSdCardPath(context);
    }

    public static long getSize(String path) {
        return FileDeleter.getFolderSize(path);
    }

    /**
     * Creates the folder parentPath/name.
     */
    public static FileResult createFolder(Context context, String parentPath, String name) {
        File folder = new File(parentPath, name);
        if (folder.exists()) {
            return new FileResult(false, context.getString(R.string.txt_file_exist));
        }
        boolean success = isPathLocked(context, folder.getPath())
                ? getDocumentFile(context, folder.getPath(), true) != null : folder.mkdirs();
        return new FileResult(success, context.getString(success ? R.string.lbl_create_folder_success : R.string.message_create_folder_failed));
    }

    /**
     * Renames oldPath to newName in the same folder; an existing name is refused.
     */
    public static FileResult renameTo(Context context, String newName, String oldPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(oldFile.getParent(), newName);
        if (newFile.exists()) {
            return new FileResult(false, context.getString(R.string.txt_file_exist));
        }
        boolean success;
        if (isPathLocked(context, oldPath)) {
            DocumentFile doc = getDocumentFile(context, oldPath, oldFile.isDirectory());
            success = doc != null && doc.renameTo(newName);
        } else {
            success = oldFile.renameTo(newFile);
        }
        return new FileResult(success, context.getString(success ? R.string.message_rename_success : R.string.message_rename_failed));
    }

    public static void showMessage(Context context, String message) {
        ToastUtils.showToast(context, message);
    }

    public static FileInfo createFileInfo(File file, Context context) {
        return FileDeleter.buildFileInfo(file, context);
    }

    /**
     * The document for path inside the granted SD-card tree, creating missing folders (and the
     * file itself when isDirectory is false). Null without a grant.
     */
    public static DocumentFile getDocumentFile(Context context, String path, boolean isDirectory) {
        String treeUri = Prefs.getString(context, "TREE_URI", "");
        String root = FileUtils.getSdCardPath(context);
        if (treeUri.isEmpty() || root == null || !path.startsWith(root)) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String relative = path.substring(root.length());
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) continue;
            DocumentFile next = document.findFile(parts[i]);
            if (next == null) {
                boolean last = i == parts.length - 1;
                next = last && !isDirectory ? document.createFile("application/octet-stream", parts[i])
                        : document.createDirectory(parts[i]);
            }
            document = next;
        }
        return document;
    }
}
