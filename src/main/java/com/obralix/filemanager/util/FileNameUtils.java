package com.obralix.filemanager.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helpers on file names and paths.
 */
public class FileNameUtils {

    /**
     * Last segment of the path.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * File name without its extension.
     */
    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Extension without the dot, or null when the name has none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /**
     * False when the name holds a character file systems refuse ("/" is checked by the callers).
     */
    public static boolean isValidName(String name) {
        return !name.matches(".*[\\\\:*?\"<>|].*");
    }

    /**
     * The whole content of the file at path.
     */
    public static byte[] getContentStream(String path) {
        try (RandomAccessFile file = new RandomAccessFile(new File(path), "r")) {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
