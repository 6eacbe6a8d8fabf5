package com.obralix.filemanager.request;

/**
 * What a promotion-server request asked for: a junk cleaner app or the "more apps" page.
 */
public enum RequestType {
    CLEAN_REQUEST, MORE_REQUEST
}
