/*
 * Reads the app's permission state and a few preferences, and opens the system screens that grant
 * storage and overlay access. The preference getters are static, and the permission checks hang
 * off a lazily made instance. The tracker, service, floating player and cleaner checks all resolve
 * to hasOverlayPermission, so one overlay grant turns on every one of them except the cleaner,
 * which also needs its preference.
 */
package com.obralix.filemanager.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.utility.Prefs;

/**
 * Permission state of the app. The new-file tracker, the uninstall cleaner and the floating
 * player draw over other apps, so their access is the overlay permission.
 */
public class AppSettings {
    private static AppSettings instance;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static boolean isShowHiddenFiles(Context context) {
        return Prefs.getBoolean(context, "show_hidden_files", false);
    }

    public static String getCloudDownloadPath(Context context) {
        // With no saved path, it falls back to the public Downloads folder of shared storage.
        return Prefs.getString(context, "cloud_download_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath());
    }

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes to the fragment's onRequestPermissionsResult with code 1003.
     */
    public void requestStoragePermission(Fragment fragment) {
        // Both write and read are requested, but hasStoragePermission checks only write.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 1003);
    }

    public boolean hasOverlayPermission(Context context) {
        // Short-circuits below Android 6.0, returning true without asking, because
        // Settings.canDrawOverlays exists only from API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The fragment's onActivityResult gets code 1002 when the user comes back.
     */
    public void requestOverlayPermission(Fragment fragment) {
        // Uses the fragment's context, so the fragment must be attached when this is called.
        fragment.startActivityForResult(overlaySettings(fragment.getContext()), 1002);
    }

    public boolean isEnabled(Context context) {
        return hasOverlayPermission(context);
    }

    public void requestAccess(Activity activity) {
        // Unlike requestOverlayPermission, no result comes back, so the grant shows only on a
        // later isEnabled call.
        activity.startActivity(overlaySettings(activity));
    }

    public boolean isObserverEnabled(Context context) {
        return isEnabled(context);
    }

    public boolean isServiceEnabled(Context context) {
        return isEnabled(context);
    }

    public boolean isFloatingPlayerAvailable(Context context) {
        return isEnabled(context);
    }

    /**
     * The setting defaults to on only below Android 8.0, as in the settings screen.
     */
    public boolean isCleanEnabled(Context context) {
        // With overlay granted and nothing saved, this returns true on Android 7.1 but false on
        // 8.0 until the user turns the option on.
        return isEnabled(context) && Prefs.getBoolean(context, "clean_associated_app_data",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
    }

    private Intent overlaySettings(Context context) {
        // The package Uri opens this app's own entry instead of the list of all apps.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
    }
}
