package com.obralix.filemanager.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.models.BoxSession;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.ResultCallback;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;

import java.io.File;

/**
 * IntentService that uploads every path in cloudFileUpload.paths, one after another, into the Box
 * folder folder_id (POST files/content). Results use code 0 for success and 1 for failure;
 * notification 2222 shows progress. A cancel or a lost network stops before the next file.
 */
public class UploadFileBoxService extends IntentService {
    private ResultReceiver resultReceiver;
    private BoxApiFile boxApiFile;
    private CloudFileUpload cloudFileUpload;
    private ResultCallback uploadCallback;
    private int notificationId = 2222;
    private volatile boolean cancelled = false;
    private int lastProgress;
    private Exception error;

    public UploadFileBoxService() {
        super("UploadFileBoxService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CloudTransferQueue.getInstance().initBoxConfig();
        boxApiFile = new BoxApiFile(new BoxSession(this));
        registerReceivers();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            cloudFileUpload = (CloudFileUpload) intent.getExtras().getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
        }
        if (cloudFileUpload == null) {
            return;
        }
        if (!FileUtils.isNetworkAvailable(this)) {
            error = new RuntimeException(getString(R.string.txt_network_not_found));
            sendResult();
            return;
        }
        uploadCallback = cloudFileUpload.uploadFileCallBack;

        int successCount = 0;
        for (String path : cloudFileUpload.paths) {
            if (cancelled) {
                break;
            }
            cloudFileUpload.file_name = FileNameUtils.getFileName(path);
            NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, 0);
            if (uploadFile(path)) {
                successCount++;
            }
        }

        if (!FileUtils.isNetworkAvailable(this)) {
            //re-queue upload if network error!
            CloudTransferQueue.getInstance().requeueUpload(this, cloudFileUpload);
        }
        if (uploadCallback != null && !cancelled && successCount == cloudFileUpload.paths.size()) {
            uploadCallback.onResult(getString(R.string.txt_upload_success));
        }
        sendResult();
    }

    private boolean uploadFile(String path) {
        lastProgress = 0;
        try {
            boxApiFile.getUploadRequest(new File(path), cloudFileUpload.folder_id)
                    .setFileName(cloudFileUpload.file_name)
                    .setProgressListener((bytes, total) -> {
                        int progress = total == 0 ? 100 : (int) (100 * bytes / total);
                        if (progress > lastProgress && !cancelled) {
                            lastProgress = progress;
                            NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, progress);
                        }
                    })
                    .send();
            return true;
        } catch (Exception e) {
            Logger.error(e);
            if (!cancelled) {
                error = new RuntimeException(getString(R.string.txt_upload_failed));
            }
            return false;
        }
    }

    private void sendResult() {
        cancelNotification();
        if (resultReceiver != null) {
            int resultCode = 0;
            Bundle resultData = new Bundle();
            if (error != null) {
                resultCode = 1;
                resultData.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }
            resultData.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);
            resultReceiver.send(resultCode, resultData);
        }
    }

    protected void registerReceivers() {
        try {
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE"));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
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
            // The upload is queued again once the loop sees the network gone.
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                cancelled = true;
                error = new RuntimeException(getString(R.string.txt_network_not_found));
            }
        }
    };

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceivers();
        super.onDestroy();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
