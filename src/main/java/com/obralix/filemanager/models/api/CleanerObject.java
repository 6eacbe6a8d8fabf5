package com.obralix.filemanager.models.api;

/**
 * Answer of the cleaner request (Gson): the cleaner app to open.
 */
public class CleanerObject {
    public String cleaner;
}
