/*
 * Serializable copy or move job: source and target paths, mode flags, the files to handle and a
 * list of target paths.
 */
package com.obralix.filemanager.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * A copy or move job for CopyFileService.
 */
public class FileCopyMove implements Serializable {
    public String fileType;
    public String from;
    public String to;
    public boolean isMoveFiles;
    public boolean isRestoring;
    public boolean isCopying;
    public List<FileInfo> listFiles;
    public List<String> listPathTarget;
}
