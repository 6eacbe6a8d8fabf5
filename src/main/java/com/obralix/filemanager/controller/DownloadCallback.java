/*
 * Callback that receives either the finished local file or the exception.
 */
package com.obralix.filemanager.controller;

import java.io.File;

public interface DownloadCallback {
    void onFileReady(File file);

    void onError(Exception e);
}
