/*
 * Callback for a click that passes both the clicked view and its FileInfo.
 */
package com.obralix.filemanager.filemanager.listeners;

import android.view.View;

import com.obralix.filemanager.models.actionfile.FileInfo;

public interface FileInfoClickListener {
    void onFileInfoClick(View view, FileInfo fileInfo);
}
