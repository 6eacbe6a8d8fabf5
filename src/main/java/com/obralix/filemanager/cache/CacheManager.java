/*
 * Maps a cloud name to one of five Paper-backed caches, and creates all five together on the first
 * getCache or clearCache call. Names other than "GOOGLE_DRIVE", "DROPBOX", "ONE_DRIVE" and "BOX"
 * fall to the "default" book. CacheHolder uses the same book name, so clearing either cache
 * destroys the data of both.
 */
package com.obralix.filemanager.cache;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.onedrive.FileOneDrive;
import com.utils.Logger;

public class CacheManager {

  private static boolean initialized = false;

  private static Cache<File> googleDriveCache;
  private static Cache<Metadata> dropboxCache;
  private static Cache<FileOneDrive> oneDriveCache;
  private static Cache<BoxItem> boxCache;
  private static Cache<FileInfo> defaultCache;

  /**
   * Returns a raw Cache, so callers must know the element type that goes with the name they pass.
   * A null name throws NullPointerException from the String switch.
   */
  public static Cache getCache(String cloudName) {
    if (!initialized) {
      googleDriveCache = new PaperCache<>("GOOGLE_DRIVE");
      dropboxCache = new PaperCache<>("DROPBOX");
      oneDriveCache = new PaperCache<>("ONE_DRIVE");
      boxCache = new BoxCache();
      defaultCache = new PaperCache<>("default");
      initialized = true;
    }

    switch (cloudName) {
      case "GOOGLE_DRIVE":
        return googleDriveCache;
      case "DROPBOX":
        return dropboxCache;
      case "ONE_DRIVE":
        return oneDriveCache;
      case "BOX":
        return boxCache;
      default:
        return defaultCache;
    }
  }

  public static void clearCache(String cloudName) {
    // Forces initialization, so the fields used in the switch below are not null.
    if (!initialized) {
      getCache(cloudName);
    }

    Logger.debug("clearCache : " + cloudName);
    switch (cloudName) {
      case "GOOGLE_DRIVE":
        googleDriveCache.clear();
        break;
      case "DROPBOX":
        dropboxCache.clear();
        break;
      case "ONE_DRIVE":
        oneDriveCache.clear();
        break;
      case "BOX":
        boxCache.clear();
        break;
      default:
        defaultCache.clear();
        break;
    }
  }
}
