package com.obralix.filemanager.util;

/**
 * Outcome of a file operation: success flag and the message to show.
 */
public class FileResult {
    private boolean success;
    private String message;

    public FileResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
