package com.obralix.filemanager.util;

/**
 * The file operations that can wait for a permission or a destination.
 */
public class FileOperation {
    public enum Type {
        COPY, CREATE_FILE, CREATE_FOLDER, DELETE, EXTRACT, RENAME, ZIP
    }
}
