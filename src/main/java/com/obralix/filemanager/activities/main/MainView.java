/*
 * Contract for a file-browsing screen, covering single-file actions (rename, open with, extract,
 * wallpaper, ringtone) and multi-file actions over lists (delete, copy, move, paste, compress,
 * share, restore, remove bookmarks). It also answers state queries for selection mode, whether
 * files exist and whether a file is bookmarked.
 */
package com.obralix.filemanager.activities.main;

import android.view.View;

import com.obralix.filemanager.filemanager.listeners.FileListener;
import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Through ProgressView and FileListener, an implementer must also provide showEmptyView and every
 * FileListener callback.
 */
public interface MainView extends ProgressView, FileListener {
    void onSort(View view);

    void onRename(FileInfo fileInfo);

    boolean isSelectionMode();

    void onOpenWith(FileInfo fileInfo);

    void onDeleteFiles(List<FileInfo> listFiles);

    void onOpenContainer(FileInfo fileInfo);

    void onCopyToClipboard(List<FileInfo> listFilesSelected);

    void onShowProperties(FileInfo fileInfo);

    void onPaste(List<FileInfo> listFilesSelected);

    void onExtract(FileInfo fileInfo);

    void onMoveFiles(List<FileInfo> listFilesSelected);

    void onCopyFiles(List<FileInfo> listFilesSelected);

    void onOpenSettings();

    void onSetWallpaper(FileInfo fileInfo);

    void onShareFiles(List<FileInfo> fileInfos);

    void onSetRingtone(FileInfo fileInfo);

    void onCompress(List<FileInfo> fileInfos);

    void onBookmark(FileInfo fileInfo);

    void onRemoveBookmarks(List<FileInfo> fileInfos);

    boolean hasFiles();

    void onUnselectAll();

    void onRestore(List<FileInfo> fileInfos);

    boolean isBookmarked(FileInfo fileInfo);
}
