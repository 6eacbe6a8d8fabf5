/*
 * Callbacks for per-file actions on a FileInfo (show properties, add or remove a bookmark, share),
 * plus a query for whether a file is bookmarked.
 */
package com.obralix.filemanager.activities.main;

import com.obralix.filemanager.models.actionfile.FileInfo;

public interface FileActionListener {
    void onShowProperties(FileInfo fileInfo);

    void onBookmark(FileInfo fileInfo);

    void onRemoveBookmark(FileInfo fileInfo);

    void onShare(FileInfo fileInfo);

    boolean isBookmarked(FileInfo fileInfo);
}
