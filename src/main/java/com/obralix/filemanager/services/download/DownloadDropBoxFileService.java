/*
 * Downloads one Dropbox file, or each file of a list, on the IntentService worker thread, writing
 * through an OutputStream to each local path while notification 2 shows the percent. onCreate
 * takes the shared Dropbox client, asking the transfer queue to set it up when it is absent, and
 * registers receivers that cancel, requeue on network loss or repost the notification.
 * onHandleIntent checks the request and the network, then calls downloadFile once or downloadList
 * for each item. These share localFile, outputStream and error with cancelDownload, which closes
 * the stream and deletes the partial file. Results go out through a ResultReceiver, broadcasts and
 * a DownloadCallback.
 */
package com.obralix.filemanager.services.download;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.DownloadCallback;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

public class DownloadDropBoxFileService extends IntentService {
    private Context context;
    /**
     * Taken from CloudClient, and set up through the transfer queue when the first lookup returns
     * null.
     */
    private DbxClientV2 dbxClient;

    private ResultReceiver resultReceiver;
    private DownloadCallback downloadCallback;
    private CloudFileDownload cloudFileDownload;
    /**
     * File downloadFile last opened; cancelDownload deletes it, so a cancel removes the item in
     * progress.
     */
    private File localFile;
    private int totalFiles;
    /**
     * Opened per item in downloadFile and closed there or by cancelDownload; it is a field so a
     * cancel on the main thread can close it while the worker writes.
     */
    private OutputStream outputStream;
    /**
     * Written by the receivers on the main thread and read by the worker thread, hence volatile;
     * nothing resets it for this service instance.
     */
    private volatile boolean cancelled = false;
    private int processedCount = 0;
    private int successCount = 0;
    /**
     * Last percent posted; it starts at -1 for each file so that a first value of 0 is still
     * posted.
     */
    private int lastProgress;
    /**
     * A null value means success; when it is set, notifyResult and notifyError also broadcast a
     * cancel.
     */
    private Exception error;

    public DownloadDropBoxFileService() {
        super("DownloadDropBoxFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        dbxClient = CloudClient.getClient();
        if (dbxClient == null) {
            CloudTransferQueue.getInstance().initDropboxClient(context);
            dbxClient = CloudClient.getClient();
        }
        registerReceivers();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            cloudFileDownload = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
        }
        // With no request, a null file is reported with code 1 and the service stops.
        if (cloudFileDownload == null) {
            notifyResult(null);
            stopSelf();
            return;
        }
        //region giai quyet total list (neu co)
        totalFiles = cloudFileDownload.listFiles != null ? cloudFileDownload.listFiles.size() : 1;
        //endregion
        processedCount = 0;
        // Cleared per intent so a previous request's failure does not mark this one as failed.
        error = null;

        if (!FileUtils.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            notifyResult(null);
            stopSelf();
            return;
        }

        downloadCallback = cloudFileDownload.downloadFileCallBack;

        // Posts notification 2 with -1, the same value the progress listener produces when
        // fileSize is 0.
        NotificationHelper.showDownloadProgressNotification(context, 2, cloudFileDownload, -1);
        if (cloudFileDownload.listFiles == null) {

            localFile = downloadFile(cloudFileDownload);
            // Added to the media store here only when action_when_done is empty; otherwise
            // broadcastDone informs listeners.
            if (localFile != null && "".equals(cloudFileDownload.action_when_done))
                FileOpener.addToMediaStore(context, cloudFileDownload.local_path);

            // A failed download while the network is down puts the request back in the transfer
            // queue.
            if (localFile == null && !FileUtils.isNetworkConnected(context)) { //neu bi rot mang, add vao queue de download lai
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFileDownload);
            }
            // A cancel has already sent an error result through cancelDownload, so no second
            // result is sent.
            if (!cancelled)
                notifyResult(localFile);

            if (localFile != null) {
                broadcastDone();

                if (downloadCallback != null)
                    downloadCallback.onFileReady(localFile);
            }
        } else {//list download files
            // Each item is downloaded in turn; the parent request itself has no file.
            downloadList();

            // notifyError sends code 0 when error is null and code 1 with the latest failure
            // message otherwise.
            if (!cancelled)
                notifyError();
        }
    }

    protected void registerReceivers() {
        try {
            this.registerReceiver(this.cancelReceiver,
                    new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
            this.registerReceiver(this.updateReceiver,
                    new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_DOWNLOAD_FILE"));

        } catch (Exception e) {
        }
    }

    protected void unregisterReceivers() {
        try {
            this.unregisterReceiver(cancelReceiver);
            this.unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the written file, or null on cancel or on a Dropbox or I/O failure. It untracks the
     * path, releases caches, opens the stream and blocks in download() while the listener updates
     * the notification.
     */
    protected File downloadFile(CloudFileDownload cloudFile) {
        try {
            ObserverService.sendUntrackPath(context, cloudFile.local_path);
            CacheHolder.releaseAll();

            localFile = new File(cloudFile.local_path);
            CloudTransferQueue.getInstance().setCurrentDownloadCloud(cloudFile.local_path);
            // FileOutputStream truncates any existing file at this path, so an earlier copy is
            // replaced.
            outputStream = new FileOutputStream(localFile);
            // Requests the file by path_lower and rev.
            DbxDownloader downloader = dbxClient.files().download(cloudFile.path_lower, cloudFile.rev);
            lastProgress = -1;
            // The listener receives bytes written so far, turned into a percent of fileSize: 2500
            // of 10000 bytes gives 2500 * 100 / 10000 = 25. With fileSize 0 every call yields -1,
            // which equals the starting lastProgress, so nothing is posted.
            downloader.download(outputStream, size -> {
                if (cloudFile.fileSize == 0)
                    size = -1;
                else
                    size = (size * 100) / cloudFile.fileSize;// calculate progress percent

                // Posts only when the percent changes, so at most about 100 updates per file. 100
                // itself is not posted, and the notification shows the parent cloudFileDownload
                // rather than the current item.
                if (size != lastProgress && size != 100) {
                    lastProgress = (int) size;
                    NotificationHelper.showDownloadProgressNotification(context, 2,
                            cloudFileDownload, lastProgress);
                }
            });

            // Flushed and closed before the cancel check, so the file is either complete on disk
            // or deleted right after.
            outputStream.flush();
            outputStream.close();

            // A cancel seen after the transfer deletes the file, tells listeners and returns null
            // so no success follows.
            if (cancelled) {
                deleteChunkFile(localFile);
                broadcastCancel();
                return null;
            }

            // Files under the public Downloads folder go to the media store regardless of
            // action_when_done.
            if (cloudFile.local_path.startsWith(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                Logger.debug("add to media store");
                FileOpener.addToMediaStore(this, cloudFile.local_path);
            }
            return localFile;
        } catch (DbxException | IOException e) {
            try {
                outputStream.close();
            } catch (Exception ignore) {
            }
            // When the network is gone the whole request is queued again for a later retry.
            if (!FileUtils.isNetworkConnected(context)) { //neu bi rot mang, add vao queue de download lai
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFileDownload);
            }
            // A generic message replaces the exception, and the partial file is removed.
            error = new Exception(context.getString(R.string.lbl_can_not_download_this_file));
            deleteChunkFile(localFile);
        }
        return null;
    }

    /**
     * broadcastDone fires once, after the item whose count reaches totalFiles. A cancel stops the
     * items not yet started.
     */
    private void downloadList() {
        // An empty list returns at once, so broadcastDone never fires and the caller gets code 0.
        if (cloudFileDownload.listFiles == null || cloudFileDownload.listFiles.isEmpty())
            return;

        for (CloudFileDownload downloadFile : cloudFileDownload.listFiles) {
            if (cancelled)
                break;
            // downloadFile also stores the item in the localFile field used by cancelDownload;
            // this local variable shadows it inside the loop.
            File localFile = downloadFile(downloadFile);

            processedCount++;
            if (localFile != null) {
                ++successCount;
                if ("".equals(cloudFileDownload.action_when_done))
                    FileOpener.addToMediaStore(this, downloadFile.local_path);

            }
            // Failed items are counted too, so a list with failures still broadcasts done after
            // its last item unless a cancel broke the loop.
            if (processedCount == totalFiles)
                broadcastDone();
        }
    }

    /**
     * Sends code 0 with the file on success and code 1 with a null FILE_DOWNLOADED otherwise; a
     * set error also broadcasts a cancel.
     */
    private void notifyResult(File localFile) {

        cancelNotification();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = 0;
            if (localFile == null) {
                resultCode = 1;
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            bundle.putSerializable("FILE_DOWNLOADED", localFile);
            resultReceiver.send(resultCode, bundle);
        }
        if (error != null)
            broadcastCancel();
    }

    /**
     * Used after a list run and on cancel: code 1 with MSG_UP_DOWN_CLOUD_ERROR when error is set,
     * else code 0.
     */
    private void notifyError() {
        cancelNotification();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = 0;
            if (error != null) {
                resultCode = 1;
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            resultReceiver.send(resultCode, bundle);
        }
        if (error != null)
            broadcastCancel();
    }

    /**
     * Runs on the main thread while the worker may still be inside download(); it informs the
     * callback, cancels and stops the service.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Cancel download file:\n" + cloudFileDownload.file_name);
            if (downloadCallback != null) {
                downloadCallback.onError(new CancellationException(context.getString(R.string.lbl_cancel_download)));
            }
            cancelDownload();
            stopSelf();
        }
    };

    /**
     * cancelled is set first so the worker's checks see it, and error is set before notifyError so
     * the result carries code 1 and the cancel message.
     */
    private void cancelDownload() {
        cancelled = true;
        error = new Exception(context.getString(R.string.lbl_cancel_download));
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception ignore) {
        }
        cancelNotification();
        deleteChunkFile(localFile);
        notifyError();
        broadcastCancel();
    }

    /**
     * Caches are released only after a delete that succeeded; a null or absent file is ignored.
     */
    private void deleteChunkFile(File file) {
        if (file != null && file.exists()) {
            boolean resurt = file.delete();
            if (resurt)
                CacheHolder.releaseAll();
            Logger.debug("delete chunk download file, reult : " + resurt);
        }
    }

    /**
     * NETWORK_DISCONNECT requeues the request, then cancels and stops the service;
     * CLOUD_FILE_DOWNLOAD_ADDED reposts notification 2 with -1 for the current request.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("NETWORK_DISCONNECT")) {
                    Logger.info("NETWORK_DISCONNECT");
                    CloudTransferQueue.getInstance().requeueDownload(context, cloudFileDownload);
                    cancelDownload();
                    stopSelf();
                }

                if (bundle.containsKey("CLOUD_FILE_DOWNLOAD_ADDED"))
                    NotificationHelper.showDownloadProgressNotification(DownloadDropBoxFileService.this,
                            2, cloudFileDownload, -1);

            }
        }
    };

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Cancels notification 2, the id every progress update uses; errors are logged, not thrown.
     */
    public void cancelNotification() {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(2);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Broadcasts the whole request only when action_when_done is non-empty.
     */
    private void broadcastDone() {
        if (!"".equals(cloudFileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_DONE");
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            sendBroadcast(intent);
        }
    }

    /**
     * Sent only for requests with a non-empty action_when_done, so listeners learn the request
     * ended without a file.
     */
    private void broadcastCancel() {
        if (!"".equals(cloudFileDownload.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            sendBroadcast(intent);
        }
    }
}
