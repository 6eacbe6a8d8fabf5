/*
 * Downloads one Box file, or each file of a list, to local paths on the IntentService worker
 * thread, showing progress in notification 2 and reporting the outcome through a ResultReceiver,
 * broadcasts and a DownloadCallback. onCreate builds the Box API client and registers the cancel
 * and update receivers. Those receivers run on the main thread and stop work by setting the shared
 * volatile cancelled flag and deleting the partial file. onHandleIntent reads the request, checks
 * the network, then calls downloadFile once or downloadList for each item. Both write the shared
 * localFile and lastError fields that the notify methods read afterwards, and onDestroy clears the
 * notification and unregisters the receivers.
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

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.DownloadCallback;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CancellationException;

public class DownloadBoxFileService extends IntentService {

    /**
     * Set to the service itself in onCreate and used for strings, toasts and notifications.
     */
    private Context context;

    /**
     * Taken from the intent extras; when it is null, notifyResult and notifyError only clear the
     * notification and send nothing.
     */
    private ResultReceiver resultReceiver;
    private DownloadCallback downloadCallback;
    private CloudFileDownload cloudFileDownload;
    /**
     * Holds the file downloadFile last opened, so cancelDownload deletes the item in progress when
     * a cancel arrives.
     */
    private File localFile;
    private BoxApiFile boxApiFile;
    /**
     * Size of the list, or 1 for a single file; downloadList compares processedCount with it so
     * broadcastDone fires after the last item.
     */
    private int totalFiles;
    private FileOutputStream fileOutputStream;

    /**
     * Written by the receivers on the main thread and read by the worker thread and the progress
     * listener, hence volatile; nothing resets it, so once set it stays set for this service
     * instance.
     */
    private volatile boolean cancelled = false;
    private int processedCount = 0;
    private int successCount = 0;
    /**
     * Highest percent posted for the current file, reset to 0 before each download so each file's
     * progress starts again.
     */
    private int lastProgress = 0;
    /**
     * A null value means success, giving result code 0 in notifyError; a failure or cancel stores
     * the message sent to the caller.
     */
    private Exception lastError = null;

    public DownloadBoxFileService() {
        super("DownloadBoxFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Box configuration is initialised before the session and BoxApiFile are built from this
        // context.
        CloudTransferQueue.getInstance().initBoxConfig();
        BoxSession boxSession = new BoxSession(context);
        boxApiFile = new BoxApiFile(boxSession);
        // Registered once per service instance and removed in onDestroy; registration failures are
        // swallowed.
        registerReceivers();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing intent or missing extras leaves cloudFileDownload and resultReceiver as a
        // previous intent on this instance left them, since neither field is cleared here.
        if (intent != null && intent.getExtras() != null) {
            cloudFileDownload = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
        }

        // With no request, a null file is reported, giving result code 1, and the service stops.
        if (cloudFileDownload == null) {
            notifyResult(null);
            stopSelf();
            return;
        }

        //region giai quyet total list (neu co)
        totalFiles = cloudFileDownload.listFiles != null ? cloudFileDownload.listFiles.size() : 1;
        //endregion
        processedCount = 0;
        // Cleared per intent so an error from an earlier request does not turn a later list result
        // into code 1.
        lastError = null;

        // Without a network the user sees a toast and the caller gets a failure result; nothing is
        // queued on this path.
        if (!FileUtils.isNetworkConnected(context)) {
            ToastUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            notifyResult(null);
            stopSelf();
            return;
        }

        downloadCallback = cloudFileDownload.downloadFileCallBack;
        // Posts notification 2 at 0 percent before any bytes arrive; every later update and every
        // cancel uses the same id 2.
        NotificationHelper.showDownloadProgressNotification(context, 2, cloudFileDownload, 0);

        // A null listFiles means a single file; otherwise only the list items are downloaded, not
        // the parent request.
        if (cloudFileDownload.listFiles == null) {

            localFile = downloadFile(cloudFileDownload);
            // Added to the media store here only when action_when_done is empty; with an action
            // set, broadcastDone informs listeners instead.
            if (localFile != null && "".equals(cloudFileDownload.action_when_done))
                FileOpener.addToMediaStore(this, localFile.getPath());

            // If the connection dropped during a failed download, the request is queued again.
            if (localFile == null && !FileUtils.isNetworkConnected(context)) {//neu bi rot mang, add vao queue de download lai
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFileDownload);
            }

            // After a cancel, cancelDownload has already sent an error result, so no second result
            // is sent.
            if (!cancelled)
                notifyResult(localFile);

            if (localFile != null) {
                // broadcastDone sends nothing when action_when_done is empty.
                broadcastDone();

                if (downloadCallback != null)
                    downloadCallback.onFileReady(localFile);
            }
        } else {//list download files
            downloadList();

            // Sends code 0 when no item failed, and code 1 with the message when lastError is set;
            // lastError keeps the latest failure, so one failed item gives code 1 even if later
            // items succeed.
            if (!cancelled)
                notifyError();
        }
    }

    /**
     * The cancel action stops the download, and the update action reacts only to a
     * NETWORK_DISCONNECT extra.
     */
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
     * Returns the downloaded file, or null on cancel or any failure. The target path is untracked
     * and caches are released first, then the file is created if absent and the Box request
     * streams into it while the listener updates the notification.
     */
    protected File downloadFile(CloudFileDownload cloudFile) {
        try {
            ObserverService.sendUntrackPath(context, cloudFile.local_path);
            CacheHolder.releaseAll();

            localFile = new File(cloudFile.local_path);
            // Records this path as the current download in the shared transfer queue.
            CloudTransferQueue.getInstance().setCurrentDownloadCloud(cloudFile.local_path);

            if (!localFile.exists())
                localFile.createNewFile();
            lastProgress = 0;

            // send() blocks this worker thread until the transfer ends; any failure is handled by
            // the catch below.
            BoxDownload downloader = boxApiFile.getDownloadRequest(localFile, cloudFile.file_id)
                    .setProgressListener((numBytes, totalBytes) -> {
                        // calculate progress percent; files under 100 bytes report no progress
                        int progress = totalBytes < 100 ? 0 : (int) (numBytes / (totalBytes / 100));
                        // Only increasing values are posted while not cancelled, so the
                        // notification changes at most about 100 times a file. For example, 5000
                        // of 10000 bytes gives 5000 / (10000 / 100) = 50.
                        if (progress > lastProgress && !cancelled) {
                            lastProgress = progress;
                            NotificationHelper.showDownloadProgressNotification(
                                    context, 2, cloudFile, lastProgress);
                        }
                    })
                    .setContentType(BoxRequest.ContentTypes.URL_ENCODED)
                    .send();

            // A cancel during the transfer is checked once send returns: the partial file is
            // deleted, listeners are told, and null keeps a success result from following.
            if (cancelled) {
                deleteChunkFile(localFile);
                broadcastCancel();
                return null;
            }

            if (downloader != null && !cancelled) {
                // Files saved under the public Downloads folder are added to the media store
                // regardless of action_when_done.
                if (cloudFile.local_path.startsWith(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                    Logger.debug("add to media store");
                    FileOpener.addToMediaStore(this, cloudFile.local_path);
                }
                return localFile;
            }
        } catch (Exception e) {
            // Every exception becomes one generic message for notifyError, and the partial file is
            // removed.
            lastError = new Exception(context.getString(R.string.lbl_can_not_download_this_file));
            deleteChunkFile(localFile);
        }
        return null;
    }

    /**
     * processedCount and successCount are counted per item. broadcastDone fires once, when the
     * last item has been processed. A cancel stops the items not yet started.
     */
    private void downloadList() {
        // An empty list returns at once, so broadcastDone never fires and notifyError then reports
        // code 0.
        if (cloudFileDownload.listFiles == null || cloudFileDownload.listFiles.isEmpty())
            return;

        for (CloudFileDownload downloadFile : cloudFileDownload.listFiles) {
            if (cancelled)
                break;

            // downloadFile also stores the item in the localFile field that cancelDownload
            // deletes; this local variable shadows it only inside the loop.
            File localFile = downloadFile(downloadFile);

            processedCount++;
            if (localFile != null) {
                successCount++;
                if ("".equals(cloudFileDownload.action_when_done))
                    FileOpener.addToMediaStore(this, localFile.getPath());

                FileOpener.addToMediaStore(this, downloadFile.local_path);
            }
            // Failed items are counted too, so broadcastDone still fires after the last item even
            // if some failed; a cancel breaks out first and skips it.
            if (processedCount == totalFiles) {
                broadcastDone();
            }
        }
    }

    /**
     * Result code 0 means a file was downloaded and 1 means none; FILE_DOWNLOADED is added only on
     * success.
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
            if (localFile != null) {
                bundle.putSerializable("FILE_DOWNLOADED", localFile);
            }
            resultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Used after a list run and on cancel: code 1 with MSG_UP_DOWN_CLOUD_ERROR when lastError is
     * set, else code 0.
     */
    private void notifyError() {
        cancelNotification();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = 0;
            if (lastError != null) {
                resultCode = 1;
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", lastError.getMessage());
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFileDownload);
            resultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Runs on the main thread while the worker may still be inside send(); it informs the
     * callback, cancels through cancelDownload and stops the service.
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
     * Order matters: cancelled is set first so the worker's checks see it, and lastError is set
     * before notifyError so the result carries code 1 and the cancel message.
     */
    private void cancelDownload() {
        cancelled = true;
        lastError = new Exception(context.getString(R.string.lbl_cancel_download));
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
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
            Logger.debug("remove chunk file : " + resurt);
        }
    }

    /**
     * A NETWORK_DISCONNECT extra requeues the whole request before cancelling, so it can run again
     * later; other extras are ignored.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFileDownload);
                cancelDownload();
                stopSelf();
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
     * Cancels notification 2, the id used by every progress update; errors are logged rather than
     * thrown.
     */
    public void cancelNotification() {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(DownloadBoxFileService.this);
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
     * Sent only when action_when_done is non-empty, so listeners waiting on that action learn the
     * request ended without a file.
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
