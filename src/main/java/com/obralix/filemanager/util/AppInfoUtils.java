package com.obralix.filemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.appdata.AppData;

/**
 * Names of installed apps.
 */
public class AppInfoUtils {

    /**
     * The label of the installed package, or the package name when it is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The name kept for the package when it was installed (it may be gone now), or the package
     * name.
     */
    public static String getAppName(String packageName) {
        AppData appData = BaseApplication.getInstance().getManager().getAppData(packageName);
        return appData == null ? packageName : appData.getData();
    }
}
