/*
 * Serializable extract job naming the archive source path, the target path and an isExtractFile
 * flag.
 */
package com.obralix.filemanager.models.actionfile;

import java.io.Serializable;

/**
 * An extract job for ExtractFileService.
 */
public class FileExtract implements Serializable {
    public String pathExtractSource;
    public String pathExtractTarget;
    public boolean isExtractFile;
}
