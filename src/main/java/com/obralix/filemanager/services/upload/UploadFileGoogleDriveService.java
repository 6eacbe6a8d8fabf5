/*
 * Builds one Drive client per service instance in onCreate, using the saved account name and the
 * configured root URL. Each file is then created under folder_id with a single create request that
 * carries both the metadata and the content. Byte counts from the media uploader feed
 * showProgress.
 */
package com.obralix.filemanager.services.upload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalAccountCredential;
import com.utility.Prefs;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;

/**
 * Uploads into the Google Drive folder folder_id.
 */
public class UploadFileGoogleDriveService extends CloudUploadService {
    private Drive drive;

    public UploadFileGoogleDriveService() {
        super("UploadFileGoogleDriveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAccountCredential credential = LocalAccountCredential.usingOAuth2(this, Arrays.asList(GoogleDriveConfig.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // An empty account name is used when none was saved.
        credential.setSelectedAccountName(Prefs.getString(this, "GOOGLE_ACCOUNT_NAME", ""));
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(this))
                .setApplicationName(getString(R.string.app_name))
                .build();
    }

    @Override
    void uploadFile(String path) throws Exception {
        File metadata = new File();
        metadata.setName(cloudFileUpload.file_name);
        metadata.setParents(Collections.singletonList(cloudFileUpload.folder_id));
        // The MIME type is guessed from the name: "photo.jpg" gives image/jpeg, and a name it
        // cannot match falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(cloudFileUpload.file_name);
        FileContent content = new FileContent(type == null ? "application/octet-stream" : type, new java.io.File(path));

        // Only the id is asked for in the response, since nothing else of the created file is
        // read.
        Drive.Files.Create create = drive.files().create(metadata, content).setFields("id");
        create.getMediaHttpUploader().setProgressListener(uploader -> {
            // Initiation and completion states are skipped, so only byte counts reported during
            // the transfer update the notification.
            if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS) {
                showProgress(uploader.getNumBytesUploaded(), content.getLength());
            }
        });
        create.execute();
    }
}
