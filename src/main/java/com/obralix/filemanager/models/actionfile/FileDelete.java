/*
 * Serializable delete job: the FileInfo entries to remove, plus a path, a file type and an
 * isDeleting flag.
 */
package com.obralix.filemanager.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * A delete job for DeleteFilesService.
 */
public class FileDelete implements Serializable {
    public String fileType;
    public String path;
    public boolean isDeleting;
    public List<FileInfo> listFileInfo;
}
