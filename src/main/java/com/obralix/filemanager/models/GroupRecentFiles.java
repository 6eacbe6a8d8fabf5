/*
 * Holds one titled group of recent files; the constructor sets title and items, and isExpanding
 * stays false until changed.
 */
package com.obralix.filemanager.models;

import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * One date group of the recent-files list.
 */
public class GroupRecentFiles {
    public String title;
    public List<FileInfo> items;
    public boolean isExpanding;

    public GroupRecentFiles(String title, List<FileInfo> items) {
        this.title = title;
        this.items = items;
    }
}
