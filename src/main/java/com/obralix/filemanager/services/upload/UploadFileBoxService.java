/*
 * Builds a Box session in onCreate, after CloudTransferQueue has set up the Box configuration.
 * Each file is sent as one upload request under folder_id, named with the current file_name, and
 * its progress callback feeds showProgress.
 */
package com.obralix.filemanager.services.upload;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.models.BoxSession;
import com.obralix.filemanager.controller.CloudTransferQueue;

import java.io.File;

/**
 * Uploads into the Box folder folder_id (POST files/content).
 */
public class UploadFileBoxService extends CloudUploadService {
    private BoxApiFile boxApiFile;

    public UploadFileBoxService() {
        super("UploadFileBoxService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CloudTransferQueue.getInstance().initBoxConfig();
        boxApiFile = new BoxApiFile(new BoxSession(this));
    }

    @Override
    void uploadFile(String path) throws Exception {
        boxApiFile.getUploadRequest(new File(path), cloudFileUpload.folder_id)
                .setFileName(cloudFileUpload.file_name)
                .setProgressListener(this::showProgress)
                .send();
    }
}
