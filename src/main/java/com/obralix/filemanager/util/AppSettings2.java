package com.obralix.filemanager.util;

import android.content.Context;
import android.os.Environment;

import com.utility.Prefs;

public class AppSettings2 {

    public static boolean isShowHiddenFiles(Context context) {
        return Prefs.getBoolean(context, "show_hidden_files", false);
    }

    /**
     * The stored path wins. Only when none is stored does it fall back to the absolute path of the
     * public Downloads directory.
     */
    public static String getCloudDownloadPath(Context context) {
        return Prefs.getString(context, "cloud_download_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath());
    }

}
