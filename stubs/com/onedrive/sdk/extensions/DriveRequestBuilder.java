// Stands in for the OneDrive SDK's IDriveRequestBuilder (not served).
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {
    private final OneDriveClient client;

    DriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(client, client.file(id), null);
    }
}
