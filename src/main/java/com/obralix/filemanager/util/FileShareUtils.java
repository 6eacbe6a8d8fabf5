package com.obralix.filemanager.util;

import android.content.Context;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's file clipboard: files copied with "Copy to clipboard", pasted with "Paste here".
 */
public class FileShareUtils {
    private static final ArrayList<FileInfo> clipboard = new ArrayList<>();

    public static void setClipboard(Context context, List<FileInfo> files, String tag) {
        clipboard.clear();
        clipboard.addAll(files);
    }

    /**
     * A new list each time: the caller may change it.
     */
    public static ArrayList<FileInfo> getClipboardFiles(Context context) {
        return new ArrayList<>(clipboard);
    }

    public static void clearClipboard(Context context) {
        clipboard.clear();
    }

    public static boolean hasCopiedFiles(Context context) {
        return !clipboard.isEmpty();
    }
}
