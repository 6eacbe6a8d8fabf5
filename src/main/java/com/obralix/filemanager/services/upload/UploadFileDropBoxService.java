/*
 * Reuses the shared Dropbox client, asking CloudTransferQueue to create one only when none exists
 * yet. Each file is streamed to remote_folder_path plus its name. The open stream is kept in a
 * field so that a cancel arriving on the main thread can close it.
 */
package com.obralix.filemanager.services.upload;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.dropbox.CloudClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads into the Dropbox folder remote_folder_path, replacing files of the same name.
 */
public class UploadFileDropBoxService extends CloudUploadService {
    private DbxClientV2 dbxClient;
    private InputStream inputStream;

    public UploadFileDropBoxService() {
        super("UploadFileDropBoxService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbxClient = CloudClient.getClient();
        // If initialization also leaves the client null, each upload throws, and the base loop
        // counts it as a failed file.
        if (dbxClient == null) {
            CloudTransferQueue.getInstance().initDropboxClient(this);
            dbxClient = CloudClient.getClient();
        }
    }

    @Override
    void uploadFile(String path) throws Exception {
        final File file = new File(path);
        inputStream = new FileInputStream(file);
        try {
            dbxClient.files()
                    .uploadBuilder(cloudFileUpload.remote_folder_path + "/" + cloudFileUpload.file_name)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream, bytes -> showProgress(bytes, file.length()));
        } finally {
            // Closed in finally whether the upload finished, failed or was cut off by
            // cancelUpload.
            inputStream.close();
        }
    }

    /**
     * Closing the stream makes the upload in flight fail, so the loop ends after it.
     */
    @Override
    void cancelUpload(Exception reason) {
        super.cancelUpload(reason);
        try {
            inputStream.close();
        } catch (Exception ignore) {
        }
    }
}
