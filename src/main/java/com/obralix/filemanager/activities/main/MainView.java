package com.obralix.filemanager.activities.main;

import android.view.View;

import com.obralix.filemanager.filemanager.listeners.FileListener;
import com.obralix.filemanager.models.actionfile.FileInfo;

import java.util.List;

/**
 * Contract for a file-list screen, also taking ProgressView and FileListener events. Most actions
 * come as a single-file form and a list form for the current selection.
 */
public interface MainView extends ProgressView, FileListener {
    void onViewClick(View view);

    void onItemClick2(View view, FileInfo fileInfo);

    void openFile(FileInfo fileInfo);

    boolean isSelectionMode();

    void copyFile(FileInfo fileInfo);

    void copyFiles(List<FileInfo> listFiles);

    void deleteFile(FileInfo fileInfo);

    void deleteFiles(List<FileInfo> listFilesSelected);

    void moveFile(FileInfo fileInfo);

    void moveFiles(List<FileInfo> listFilesSelected);

    void shareFile(FileInfo fileInfo);

    void shareFiles(List<FileInfo> listFilesSelected);

    void renameFile(FileInfo fileInfo);

    void zipFiles(List<FileInfo> listFilesSelected);

    void clearSelection();

    void selectFile(FileInfo fileInfo);

    void selectFiles(List<FileInfo> fileInfos);

    void refreshList();

    void showDetails(FileInfo fileInfo);

    void showFilesDetails(List<FileInfo> fileInfos);

    void addToFavorites(FileInfo fileInfo);

    void addFilesToFavorites(List<FileInfo> fileInfos);

    boolean isInSearchMode();

    void exitSelectionMode();

    void setFilesSelected(List<FileInfo> lines);

    boolean isSelected(FileInfo fileInfo);
}
