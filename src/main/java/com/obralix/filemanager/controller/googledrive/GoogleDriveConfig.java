package com.obralix.filemanager.controller.googledrive;

import android.content.Context;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.utility.Prefs;

/**
 * Google Drive settings: the OAuth scopes, and the server address the Drive clients use
 * (setting "GOOGLE_DRIVE_ROOT_URL", Google's own by default).
 */
public class GoogleDriveConfig {
    public static final String[] SCOPES = {DriveScopes.DRIVE};

    public static String getRootUrl(Context context) {
        return Prefs.get(context, "GOOGLE_DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL);
    }
}
