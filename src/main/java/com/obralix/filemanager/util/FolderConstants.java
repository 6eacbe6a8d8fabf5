package com.obralix.filemanager.util;

/**
 * Top-level folder names that never belong to one app.
 */
public class FolderConstants {
    public static final String[] EXCLUDED_NAMES = {"Android", "DCIM", "Download", "Pictures", "Music",
            "Movies", "Documents", "Alarms", "Notifications", "Podcasts", "Ringtones"};
}
