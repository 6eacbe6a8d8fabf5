package com.obralix.filemanager.models;

/**
 * Result of a cloud save: success flag, message and the cloud id of the saved item.
 */
public class CloudActionMessageObject {
    private boolean success;
    private String message;
    private String id;

    public CloudActionMessageObject success(boolean success) {
        this.success = success;
        return this;
    }

    public CloudActionMessageObject message(String message) {
        this.message = message;
        return this;
    }

    public CloudActionMessageObject id(String id) {
        this.id = id;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getId() {
        return id;
    }
}
