package com.obralix.filemanager.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.io.File;

/**
 * Size and status lines of a file, for the player screens.
 */
public class FileSizeUtils {

    public static String formatFileSize(Context context, String path) {
        return Formatter.formatFileSize(context, new File(path).length());
    }

    /**
     * The date the file was last changed.
     */
    public static String getFileStatus(Context context, String path) {
        return DateUtils.formatDateTime(context, new File(path).lastModified(), DateUtils.FORMAT_SHOW_DATE);
    }
}
