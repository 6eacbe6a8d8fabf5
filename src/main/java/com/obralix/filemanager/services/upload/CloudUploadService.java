/*
 * Subclasses supply only uploadFile and report byte progress through showProgress. onHandleIntent
 * reads the job from the intent extras, walks its paths, and ends with sendResult, which clears
 * the notification and posts the code and the job back through the ResultReceiver. The two
 * receivers registered in onCreate run on the main thread while the loop runs on the worker
 * thread. They affect the loop only by setting the cancelled flag through cancelUpload.
 */
package com.obralix.filemanager.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;

/**
 * IntentService that uploads every path in cloudFileUpload.paths, one after another, with
 * uploadFile (Box, Dropbox, Google Drive). Results use code 0 for success and 1 for failure;
 * notification 2222 shows progress. A cancel or a lost network stops before the next file; a lost
 * network queues the upload again.
 */
abstract class CloudUploadService extends IntentService {
    CloudFileUpload cloudFileUpload;
    /**
     * volatile because the receivers write it on the main thread while onHandleIntent reads it on
     * the worker thread between files.
     */
    volatile boolean cancelled = false;
    private ResultReceiver resultReceiver;
    private int notificationId = 2222;
    private int lastProgress;
    private Exception error;

    CloudUploadService(String name) {
        super(name);
    }

    abstract void uploadFile(String path) throws Exception;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A registration failure is only logged, so the service still uploads, just without
            // cancel or network-loss handling.
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE"));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            cloudFileUpload = (CloudFileUpload) intent.getExtras().getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
        }
        // When there is no job, nothing is sent back, not even a failure.
        if (cloudFileUpload == null) {
            return;
        }
        // If the device is offline at the start, the job fails at once with code 1 and is not
        // re-queued, unlike a network loss during the loop.
        if (!FileUtils.isNetworkAvailable(this)) {
            error = new RuntimeException(getString(R.string.txt_network_not_found));
            sendResult();
            return;
        }

        int successCount = 0;
        for (String path : cloudFileUpload.paths) {
            if (cancelled) {
                break;
            }
            // file_name is overwritten for each path, so the notification and the subclasses'
            // upload requests name the current file.
            cloudFileUpload.file_name = FileNameUtils.getFileName(path);
            NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, 0);
            // Reset for each file so its progress can rise from 0 again; without the reset,
            // showProgress would skip every value below the previous file's peak.
            lastProgress = 0;
            try {
                uploadFile(path);
                successCount++;
            } catch (Exception e) {
                Logger.error(e);
                // After a cancel, the reason set by cancelUpload stays as the error instead of the
                // generic message. A single failed file does not stop the loop; the remaining
                // paths are still tried.
                if (!cancelled) {
                    error = new RuntimeException(getString(R.string.txt_upload_failed));
                }
            }
        }

        // Checked after the loop whatever the outcome, so a network-loss cancel ends with the job
        // handed back to the queue.
        if (!FileUtils.isNetworkAvailable(this)) {
            //re-queue upload if network error!
            CloudTransferQueue.getInstance().requeueUpload(this, cloudFileUpload);
        }
        // The success callback fires only when every path uploaded and no cancel came. For
        // example, 3 paths with 2 successes skips it, while sendResult still runs.
        if (cloudFileUpload.uploadFileCallBack != null && !cancelled && successCount == cloudFileUpload.paths.size()) {
            cloudFileUpload.uploadFileCallBack.onResult(getString(R.string.txt_upload_success));
        }
        sendResult();
    }

    void showProgress(long done, long total) {
        // Integer percent: 30 of 120 bytes gives 25, and a zero total counts as 100. Only a rise
        // above the last value posts a notification, so repeated equal values cause no updates.
        int progress = total == 0 ? 100 : (int) (100 * done / total);
        if (progress > lastProgress && !cancelled) {
            lastProgress = progress;
            NotificationHelper.showUploadProgressNotification(this, notificationId, cloudFileUpload, progress);
        }
    }

    private void sendResult() {
        cancelNotification();
        if (resultReceiver != null) {
            int resultCode = 0;
            Bundle resultData = new Bundle();
            // error holds the last failure recorded, so one failed file makes the whole job report
            // code 1 even if later files succeeded.
            if (error != null) {
                resultCode = 1;
                resultData.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }
            // The job is returned in both cases, so the receiver can tell which upload the result
            // belongs to.
            resultData.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);
            resultReceiver.send(resultCode, resultData);
        }
    }

    void cancelUpload(Exception reason) {
        cancelled = true;
        error = reason;
    }

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelUpload(new RuntimeException(getString(R.string.lbl_cancel_download)));
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The upload is queued again once the loop sees the network gone.
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                cancelUpload(new RuntimeException(getString(R.string.txt_network_not_found)));
            }
        }
    };

    @Override
    public void onDestroy() {
        // Clears the notification even when onHandleIntent returned early without calling
        // sendResult. An exception from unregistering, such as when registration failed in
        // onCreate, is swallowed.
        cancelNotification();
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
