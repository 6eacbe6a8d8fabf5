/*
 * Uploads a list of local files one after another into a OneDrive folder, shows progress in a
 * notification and reports the outcome through a ResultReceiver. onHandleIntent reads a
 * CloudFileUpload and a receiver from the intent, checks the shared client and the network,
 * registers cancel and update broadcast receivers, starts the first file, then spins until running
 * turns false. Each file is sent from an AsyncTask. Its progress callback or catch block calls
 * onFileFinished, which advances currentIndex and either starts the next file or clears running.
 * The error, running, cancelled, currentIndex and successCount fields are shared by the handler
 * thread, the AsyncTask threads and the broadcast receivers. onDestroy turns error into result
 * code 0 or 1.
 */
package com.obralix.filemanager.services.upload;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.utils.Logger;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.ResultCallback;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

public class UploadFileOneDriveService extends IntentService {
    private ResultReceiver resultReceiver;
    private IOneDriveClient oneDriveClient;
    private String itemId;
    private ResultCallback uploadCallback;
    private CloudFileUpload cloudFileUpload;
    private Context appContext;

    /**
     * Both flags are volatile because receivers and upload callbacks on other threads write them
     * while the wait loop in onHandleIntent reads them.
     */
    private volatile boolean cancelled = false;
    private volatile boolean running = false;
    /**
     * The same id is used to show the progress notification and to cancel it in
     * cancelNotification.
     */
    private int notificationId = 2222;
    private byte[] pendingData;
    /**
     * Progress is only ever raised, and this is not reset between files, so a later file updates
     * the notification only once its percentage passes the highest value seen so far.
     */
    private int lastProgress = 0;
    /**
     * Any non-null value makes sendResult report result code 1 with this message; the last writer
     * wins.
     */
    private Exception error = null;
    /**
     * Index into cloudFileUpload.paths of the file being uploaded; onFileFinished compares it, and
     * successCount, with the list size.
     */
    private int currentIndex = 0;
    private int successCount = 0;
    private long startTime;

    public UploadFileOneDriveService() {
        super("UploadFileOneDriveService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getExtras() != null) {
            cloudFileUpload = (CloudFileUpload) intent.getExtras().getSerializable("CLOUD_FILE_UPLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
            // The client comes from the shared transfer queue singleton, not from the intent, so
            // it can be null even when the extras are present.
            oneDriveClient = CloudTransferQueue.getInstance().getOneDriveClient();
        } else {
            // Each early exit records an error and stops the service, so onDestroy still sends
            // result code 1 to the receiver.
            error = new RuntimeException(appContext.getString(R.string.txt_upload_failed));
            stopSelf();
            return;
        }
        if (oneDriveClient == null) {
            error = new RuntimeException(appContext.getString(R.string.txt_upload_failed));
            stopSelf();
            return;
        }
        if (!FileUtils.isNetworkAvailable(appContext)) {
            error = new RuntimeException(appContext.getString(R.string.txt_network_not_found));
            stopSelf();
            return;
        }

        // Registered before the first upload so that a cancel or disconnect broadcast can reach
        // the service during any file.
        registerReceivers();

        itemId = cloudFileUpload.item_id;

        uploadCallback = cloudFileUpload.uploadFileCallBack;

        NotificationHelper.showUploadProgressNotification(appContext, notificationId, cloudFileUpload, 0);

        // running must be true before the first upload starts, or the wait loop below would fall
        // through at once. With null or no paths nothing uploads and the handler returns straight
        // away.
        if (cloudFileUpload.paths != null && !cloudFileUpload.paths.isEmpty()) {
            running = true;
            uploadCurrentFile();
        }

        // Ends when onFileFinished finishes the last file, when cancelUpload runs, or when
        // updateReceiver sees a network disconnect.
        while (running) {
            //wait for all upload complete
        }

        // A network loss noticed after the loop puts the whole upload back on the transfer queue.
        if (!FileUtils.isNetworkAvailable(appContext)) {
            //re-queue upload if network error!
            CloudTransferQueue.getInstance().requeueUpload(appContext, cloudFileUpload);
        }
    }

    protected void registerReceivers() {
        try {
            // Unregistering first keeps a receiver from being registered twice if this runs again.
            unregisterReceivers();
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            registerReceiver(updateReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE"));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    protected void unregisterReceivers() {
        try {
            // unregisterReceiver throws when the receiver is not registered; the empty catches let
            // this run both before registration and a second time from sendResult.
            unregisterReceiver(cancelReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }

    protected void uploadCurrentFile() {
        if (cloudFileUpload.paths == null || cloudFileUpload.paths.size() == 0) {
            return;
        }
        startTime = System.currentTimeMillis();
        String path = cloudFileUpload.paths.get(currentIndex);
        // The target item name under itemId is the last segment of the local path, and it replaces
        // the previous file's name on the shared upload object.
        cloudFileUpload.file_name = FileNameUtils.getFileName(path);
        File f = new File(path);
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return uploadFile((Void[]) objects);
                }

                protected Void uploadFile(Void... params) {
                    // Files under 50 MiB (52,428,800 bytes) go up in a single PUT request; larger
                    // ones use a chunked upload session.
                    if (f.length() < 50 * 1024 * 1024) {
                        oneDriveClient.getDrive().getItems(itemId)
                                .getChildren()
                                .byId(cloudFileUpload.file_name)
                                .getContent()
                                .buildRequest()
                                .put(FileNameUtils.getContentStream(path), createProgressCallback());
                    } else {
                        // With conflictBehavior set to fail, an existing item of the same name
                        // makes the chunked upload fail instead of being replaced or renamed.
                        QueryOption option = new QueryOption("@name.conflictBehavior", "fail");

                        try (FileInputStream in = new FileInputStream(f)) {
                            oneDriveClient.getDrive().getItems(itemId)
                                    .getChildren()
                                    .byId(cloudFileUpload.file_name)
                                    .getCreateSession(new ChunkedUploadSessionDescriptor())
                                    .buildRequest()
                                    .post()
                                    .createUploadProvider(oneDriveClient, in, (int) f.length(), Item.class)
                                    .upload(Collections.singletonList(option), createProgressCallback(), 10 * 64 * 1024, 5);
                        } catch (Exception ex) {
                            // A failure before the upload starts ends this file, as the
                            // callback would.
                            error = ex;
                            onFileFinished();
                        }
                    }
                    return null;
                }
            }.execute(new Void[0]);
        } catch (Exception ex) {
            // This catch covers only failures in creating or starting the task; failures during
            // the upload arrive through the callback or the inner catch.
            Logger.log(ex);
            error = ex;
            onFileFinished();
        }
    }

    private IProgressCallback<Item> createProgressCallback() {
        // Each file gets a fresh callback. Success and failure both end in onFileFinished, so the
        // next file starts only after the current one ends.
        return new IProgressCallback() {
            @Override
            public void success(Object o) {
                onItemUploaded((Item) o);
            }

            public void onItemUploaded(Item item) {
                successCount++;
                onFileFinished();
            }

            @Override
            public void failure(ClientException e) {
                error = e;
                onFileFinished();
            }

            @Override
            public void progress(long current, long max) {
                if (cancelled) {
                    return;
                }
                // Example: 3 MiB of 12 MiB gives 100 × 3 / 12 = 25. A max of 0 counts as complete.
                int progress = max == 0 ? 100 : (int) (100 * current / max);

                if (progress > lastProgress) {
                    lastProgress = progress;
                    updateProgressNotification(lastProgress);
                }
            }
        };
    }

    /**
     * After the last file, a cancelled run returns early because cancelUpload has already cleared
     * running; before it, a cancel starts no further file. The callback fires only when every file
     * succeeded.
     */
    void onFileFinished() {
        currentIndex++;
        // With three paths, the third completion raises currentIndex to 3, which equals the size,
        // so the run ends instead of starting another file.
        if (currentIndex == cloudFileUpload.paths.size()) {
            if (cancelled) {
                return;
            }
            running = false;
            if (uploadCallback != null && !cancelled) {
                // If one of three files fails, successCount is 2 and no success callback is sent,
                // although running is still cleared.
                if (successCount == cloudFileUpload.paths.size()) {
                    uploadCallback.onResult(getString(R.string.txt_upload_success));
                }
            }
        } else if (!cancelled) {
            uploadCurrentFile();
        }
    }

    private void updateProgressNotification(int progress) {
        NotificationHelper.showUploadProgressNotification(appContext, notificationId, cloudFileUpload, progress);
    }

    @Override
    public void onDestroy() {
        // Runs after onHandleIntent returns or after stopSelf, so the receiver gets a result on
        // every exit path, cancel included.
        sendResult();
        super.onDestroy();
    }

    private void sendResult() {
        cancelNotification();
        unregisterReceivers();

        if (resultReceiver != null) {
            // Result code 0 means success and 1 means an error was recorded.
            int resultCode = 0;

            Bundle resultData = new Bundle();

            if (error != null) {
                resultCode = 1;
                resultData.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }

            // The upload object is returned in both cases so the receiver can tell which transfer
            // ended.
            resultData.putSerializable("CLOUD_FILE_UPLOAD", cloudFileUpload);

            resultReceiver.send(resultCode, resultData);
        }
    }

    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            cancelUpload();
        }
    };

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // A disconnect puts the upload back on the queue, records a network error and ends
                // the wait loop so the service can stop.
                if (intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                    //re-queue upload if network error!
                    CloudTransferQueue.getInstance().requeueUpload(context, cloudFileUpload);

                    error = new RuntimeException(appContext.getString(R.string.txt_network_not_found));
                    running = false;
                    stopSelf();
                }
            }
        }
    };

    private void cancelUpload() {
        // cancelled is set first so that progress callbacks stop updating the notification and
        // onFileFinished starts no further file.
        cancelled = true;
        pendingData = null;
        error = new RuntimeException(appContext.getString(R.string.lbl_cancel_download));
        running = false;
        stopSelf();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(notificationId);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
