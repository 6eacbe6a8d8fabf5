package com.obralix.filemanager.request;

/**
 * Answer of a CleanerLauncher request, on the main thread.
 */
public interface RequestCallback {
    void onRequestResult(RequestType requestType, String result);

    void onRequestError(RequestType requestType, String message);
}
