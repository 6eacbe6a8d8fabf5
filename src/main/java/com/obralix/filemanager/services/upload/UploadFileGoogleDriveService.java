package com.obralix.filemanager.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalAccountCredential;
import com.utility.Prefs;
import com.utils.Logger;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;

/**
 * Uploads every path of a CloudFileUpload into its Google Drive folder_id, one after another, with
 * the same extras, notification and result bundle as the other upload services.
 */
public class UploadFileGoogleDriveService extends IntentService {
    private GoogleAccountCredential credential;
    private CloudFileUpload cloudFileUpload;
    private ResultReceiver resultReceiver;
    private volatile boolean cancelled = false;
    private Exception error;
    private int notificationId = 2222;
    private int successCount = 0;

    public UploadFileGoogleDriveService() {
        super("UploadFileGoogleDriveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        credential = LocalAccountCredential.usingOAuth2(this, Arrays.asList(GoogleDriveConfig.SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(Prefs.getString(this, "GOOGLE_ACCOUNT_NAME", ""));
        try {
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE"));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        cloudFileUpload = (CloudFileUpload) intent.getExtras().getSerializable("CLOUD_FILE_UPLOAD");
        resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");

        if (!FileUtils.isNetworkAvailable(this)) {
            error = new RuntimeException(getString(R.string.txt_network_not_found));
            sendResult();
            return;
        }

        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(this))
                .setApplicationName(getString(R.string.app_name))
                .build();

        NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, 0);
        for (String path : cloudFileUpload.paths) {
            if (cancelled) break;
            cloudFileUpload.file_name = FileNameUtils.getFileName(path);
            uploadFile(drive, path);
        }

        if (!cancelled && cloudFileUpload.uploadFileCallBack != null && successCount == cloudFileUpload.paths.size()) {
            cloudFileUpload.uploadFileCallBack.onResult(getString(R.string.txt_upload_success));
        }
        sendResult();
    }

    private void uploadFile(Drive drive, String path) {
        try {
            File metadata = new File();
            metadata.setName(cloudFileUpload.file_name);
            metadata.setParents(Collections.singletonList(cloudFileUpload.folder_id));
            String type = URLConnection.guessContentTypeFromName(cloudFileUpload.file_name);
            FileContent content = new FileContent(type == null ? "application/octet-stream" : type, new java.io.File(path));

            Drive.Files.Create create = drive.files().create(metadata, content).setFields("id");
            create.getMediaHttpUploader().setProgressListener(uploader -> {
                if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS && !cancelled) {
                    NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, (int) (100 * uploader.getProgress()));
                }
            });
            create.execute();
            successCount++;
        } catch (Exception e) {
            Logger.log(e);
            if (!cancelled) error = new RuntimeException(getString(R.string.txt_upload_failed));
        }
    }

    private void sendResult() {
        try {
            NotificationManagerCompat.from(this).cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            int resultCode = 0;
            if (error != null) {
                resultCode = 1;
                resultData.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }
            resultData.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);
            resultReceiver.send(resultCode, resultData);
        }
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            Logger.log(e);
        }
        super.onDestroy();
    }

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelled = true;
            error = new RuntimeException(getString(R.string.lbl_cancel_download));
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                CloudTransferQueue.getInstance().requeueUpload(context, cloudFileUpload);
                cancelled = true;
                error = new RuntimeException(getString(R.string.txt_network_not_found));
            }
        }
    };
}
