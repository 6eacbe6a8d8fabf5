package com.obralix.filemanager.models.api;

/**
 * Answer of the more-apps request (Gson): the store path to open.
 */
public class MoreObject {
    public String moreapp;
}
