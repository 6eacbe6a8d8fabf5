/*
 * Serializable compress job: the source path, the archive path to write, the files to include, a
 * file type and an isZipFile flag.
 */
package com.obralix.filemanager.models.actionfile;

import java.io.Serializable;
import java.util.List;

/**
 * A compress job for ZipFileService.
 */
public class FileZip implements Serializable {
    public String fileType;
    public String pathSource;
    public String pathZip;
    public boolean isZipFile;
    public List<FileInfo> listFiles;
}
