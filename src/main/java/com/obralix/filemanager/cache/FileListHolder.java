/*
 * A static slot that passes a tagged FileInfo list between components. get returns the stored list
 * itself, or a new empty list before set or after clear.
 */
package com.obralix.filemanager.cache;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class FileListHolder {
  private static String sourceName;
  private static List<FileInfo> files;

  public static void set(String tag, List<FileInfo> fileList) {
    sourceName = tag;
    files = fileList;
  }

  public static void clear() {
    sourceName = null;
    files = null;
  }

  public static List<FileInfo> get() {
    return files == null ? new ArrayList<FileInfo>() : files;
  }
}
