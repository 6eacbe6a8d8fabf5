// Stands in for the OneDrive SDK's UploadSession (not served): a large upload to one file.
package com.onedrive.sdk.extensions;

import java.io.File;
import java.io.InputStream;

public class UploadSession {
    private final OneDriveClient client;
    private final File target;

    UploadSession(OneDriveClient client, File target) {
        this.client = client;
        this.target = target;
    }

    public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient oneDriveClient, InputStream stream, int streamSize, Class<T> type) {
        return new ChunkedUploadProvider<>(client, target, stream, streamSize);
    }
}
