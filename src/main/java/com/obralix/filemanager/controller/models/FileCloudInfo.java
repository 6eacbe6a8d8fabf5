package com.obralix.filemanager.controller.models;

import com.obralix.filemanager.models.actionfile.FileInfo;

/**
 * A cloud item shown in the file lists, with its cloud id.
 */
public class FileCloudInfo extends FileInfo {
    public String id;
}
