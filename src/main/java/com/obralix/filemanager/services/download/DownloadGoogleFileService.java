/*
 * Downloads one file, or each item of a batch, through the Drive API to the local path held in a
 * CloudFileDownload passed as an intent extra. It reports the outcome through a ResultReceiver,
 * package-scoped broadcasts and the item's DownloadCallback. onCreate sets up the credential and
 * registers two receivers before any intent runs; onHandleIntent then builds a Drive client and
 * calls downloadFile once, or through downloadFiles for a batch. The worker thread shares
 * localFile, outputStream, error and cancelled with the receivers, which run on the main thread. A
 * cancel or network-loss broadcast closes the open stream, deletes the partial file and sends the
 * batch-style result itself.
 */
package com.obralix.filemanager.services.download;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.controller.DownloadCallback;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalAccountCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

public class DownloadGoogleFileService extends IntentService {
    /**
     * Assigned in onCreate; stays null if LocalAccountCredential.usingOAuth2 throws, since
     * setupCredential only logs the failure.
     */
    private GoogleAccountCredential credential;
    private Drive drive;

    /**
     * Volatile because the receivers set it on the main thread while the worker thread reads it.
     * Nothing resets it, so once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    private Context context;
    private CloudFileDownload cloudFile;
    private Exception error;
    private File localFile;
    private OutputStream outputStream;
    /**
     * downloadFiles compares doneCount with totalCount to send the done broadcast once, after the
     * last item of a batch.
     */
    private int doneCount = 0;
    private int totalCount;
    private int successCount = 0;
    private DownloadCallback callback;
    private ResultReceiver resultReceiver;

    /**
     * Tells the callback first, then cancelDownload closes outputStream, so a write still running
     * in downloadFile fails and ends the transfer.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("Cancel download file:\n" + cloudFile.file_name);
            if (callback != null)
                callback.onError(new CancellationException(context.getString(R.string.lbl_cancel_download)));
            cancelDownload();
            stopSelf();
        }
    };

    /**
     * Acts only when the NETWORK_DISCONNECT extra is present. It requeues the top-level cloudFile,
     * which for a batch is the whole batch, and then cancels.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null && intent.getExtras().containsKey("NETWORK_DISCONNECT")) {
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFile);
                cancelDownload();
                stopSelf();
            }
        }
    };

    public DownloadGoogleFileService() {
        super("DownloadGoogleFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        setupCredential();
        registerReceivers();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            sendResult(null);
            stopSelf();
            return;
        }
        cloudFile = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
        error = null;
        // A batch of three items gives totalCount 3; a single file gives 1.
        if (cloudFile != null && cloudFile.listFiles != null) {
            totalCount = cloudFile.listFiles.size();
        } else totalCount = 1;
        resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");

        // For a single file sendResult reports code 1 here because file is null. For a batch it
        // reports 0, because it flags a null file only when listFiles is null.
        if (!FileUtils.isNetworkAvailable(this.context)) {
            ToastUtils.show(context, context.getString(R.string.txt_network_not_found));
            sendResult(null);
            stopSelf();
            return;
        }

        callback = cloudFile.downloadFileCallBack;

        // Shows the notification under id 2 with progress -1 before any bytes arrive;
        // onDownloadProgress updates the same id and cancelNotification removes it.
        NotificationHelper.showDownloadProgressNotification(this.context, 2, cloudFile, -1);

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // A new client is built for each intent from the credential made in onCreate and the root
        // URL from GoogleDriveConfig.
        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();

        if (cloudFile.listFiles != null) {
            downloadFiles();
            // After a cancel, cancelDownload has already sent the result through sendMultiResult,
            // so it is not sent twice.
            if (!cancelled) sendMultiResult();
        } else {
            localFile = downloadFile(cloudFile);

            if (localFile != null) {
                // An empty action_when_done marks a plain download. The path is copied into a
                // local so the delayed scan does not read localFile, which a later intent may
                // overwrite. The scan is posted on the main looper, as the worker's quits when the
                // service stops.
                if ("".equals(cloudFile.action_when_done)) {
                    String localPath = localFile.getAbsolutePath();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> addToRecent(localPath), 500);
                }
            }

            // If the connection dropped during a failed transfer, the item is requeued but the
            // result is still reported.
            if (localFile == null && !FileUtils.isNetworkAvailable(this.context)) {
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFile);
            }
            // The receiver gets the result before the done broadcast and the callback run. After
            // a cancel, cancelDownload() has already sent it.
            if (!cancelled) sendResult(localFile);
            if (localFile != null) {
                sendDoneBroadcast();
                if (callback != null)
                    callback.onFileReady(localFile);
            }
        }
    }

    private void addToRecent(String localPath) {
        Logger.d("add to Recent - Single: " + localPath);
        FileOpener.scanFile(context, localPath);
    }

    /**
     * Both registrations share one try, so if the first throws, the second is skipped and the
     * failure is only logged.
     */
    protected void registerReceivers() {
        try {
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
            registerReceiver(networkReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_DOWNLOAD_FILE"));
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(networkReceiver);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * The account name comes from Prefs. Any failure is only logged, and the service still goes on
     * to build a Drive client with whatever credential exists.
     */
    private void setupCredential() {
        try {
            credential = LocalAccountCredential.usingOAuth2(
                    this, Arrays.asList(GoogleDriveConfig.SCOPES))
                    .setBackOff(new ExponentialBackOff());

            String acName = Prefs.getString(this, "GOOGLE_ACCOUNT_NAME", "");
            credential.setSelectedAccountName(acName);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Returns the written file, or null on any failure. Before opening the file it stops
     * ObserverService tracking the path and releases CacheHolder. It stores the File in the shared
     * localFile so a cancel can delete it, and records the path as the queue's current download.
     * FileOutputStream truncates any existing file at that path.
     */
    private File downloadFile(CloudFileDownload cloudFile) {
        try {
            ObserverService.sendUntrackPath(context, cloudFile.local_path);
            CacheHolder.releaseAll();
            localFile = new File(cloudFile.local_path);

            CloudTransferQueue.getInstance().setCurrentDownloadCloud(cloudFile.local_path);

            outputStream = new FileOutputStream(localFile);

            //Get Drive media file instance
            Logger.i("mFileId: \n" + cloudFile.file_id);
            Logger.i("mMimeType: \n" + cloudFile.mime_type);
            Drive.Files.Get getFileInstance = drive.files().get(cloudFile.file_id);

            //Set Progress listener
            getFileInstance.getMediaHttpDownloader()
                    .setProgressListener(downloader -> onDownloadProgress(cloudFile, downloader))
                    .setChunkSize(1000000);
            getFileInstance.executeMediaAndDownloadTo(outputStream);

            outputStream.flush();
            outputStream.close();

            // Only files saved under the public Downloads directory are media-scanned here. For
            // example, if Downloads is /storage/emulated/0/Download, then
            // /storage/emulated/0/Download/a.pdf is scanned.
            if (cloudFile.local_path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                Logger.d("add to media store");
                FileOpener.scanFile(this, cloudFile.local_path);
            }
            return localFile;
        } catch (Exception ex) {
            try {
                Logger.d("Throw exception when download Google Drive file!");
                // An HTTP error always records the server's status message. Any other error is
                // recorded only when no cancel has happened, so a cancel keeps its own message in
                // error. Either way the partial file is deleted and a cancel broadcast is sent.
                if (ex instanceof HttpResponseException) {
                    HttpResponseException httpEx = (HttpResponseException) ex;
                    error = new Exception(context.getString(R.string.lbl_can_not_download_this_file)
                            + "\n" + httpEx.getStatusMessage());
                    deleteFile(localFile);
                    sendCancelBroadcast();
                } else if (!cancelled) {
                    error = new Exception(context.getString(R.string.lbl_can_not_download_this_file));
                    deleteFile(localFile);
                    sendCancelBroadcast();
                }
                outputStream.close();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    private void onDownloadProgress(CloudFileDownload cloudFile, MediaHttpDownloader downloader) {

        // getProgress is a fraction from 0 to 1, so 0.437 becomes 43. Other states leave the
        // notification unchanged; the result paths clear it.
        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                int progress = (int) (100 * downloader.getProgress());
                NotificationHelper.showDownloadProgressNotification(context, 2, cloudFile, progress);
                break;
            default:
                break;
        }
    }

    /**
     * Items download one after another, and a failure does not stop the rest; a cancel does. error
     * keeps only the last failure, and the done broadcast fires after the last item even if some
     * items failed.
     */
    private void downloadFiles() {
        if (cloudFile.listFiles != null && !cloudFile.listFiles.isEmpty()) {
            // Resets the counter for this batch so the comparison with totalCount starts from
            // zero.
            doneCount = 0;
            for (CloudFileDownload item : cloudFile.listFiles) {
                if (cancelled) break;
                File file = downloadFile(item);
                doneCount++;
                if (file != null) {
                    successCount++;
                    // Checks the batch's action_when_done, not the item's, so all items are
                    // treated the same way.
                    if ("".equals(cloudFile.action_when_done)) {
                        String localPath = file.getAbsolutePath();
                        Logger.d("add to Recent - Multi: " + localPath);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> addToRecentMulti(localPath), 500);
                    }
                }
                // With 3 items this fires once, after the third, whether or not that item
                // succeeded. A cancel that breaks the loop early skips it.
                if (doneCount == totalCount) {
                    sendDoneBroadcast();
                }
            }
        }
    }

    private void addToRecentMulti(String localPath) {
        FileOpener.scanFile(context, localPath);
    }

    /**
     * Sends code 1 only for a single download with no file, adding error's message when one is
     * set. FILE_DOWNLOADED is added only on success. A recorded error also triggers a cancel
     * broadcast.
     */
    private void sendResult(File file) {
        cancelNotification();

        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = 0;
            if (file == null && cloudFile.listFiles == null) {
                // 1 = error result
                resultCode = 1;
                if (error != null)
                    bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFile);
            if (file != null)
                bundle.putSerializable("FILE_DOWNLOADED", file);

            resultReceiver.send(resultCode, bundle);
        }

        if (error != null) {
            sendCancelBroadcast();
        }
    }

    /**
     * Used for batches and cancels. Any recorded error gives code 1, so a batch of three where
     * only the second item failed still reports 1. No file is attached.
     */
    private void sendMultiResult() {
        cancelNotification();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            int resultCode = 0;
            if (error != null) {
                resultCode = 1;
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }

            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFile);
            resultReceiver.send(resultCode, bundle);
        }

        if (error != null) {
            sendCancelBroadcast();
        }
    }

    /**
     * cancelled is set before the stream is closed, so the write failure this causes in
     * downloadFile does not overwrite the cancel message in error.
     */
    private void cancelDownload() {
        cancelled = true;
        error = new Exception(context.getString(R.string.lbl_cancel_download));
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception ignored) {
        }
        deleteFile(localFile);
        sendMultiResult();
    }

    /**
     * CacheHolder is released only when the delete actually succeeds.
     */
    private void deleteFile(File file) {
        Logger.d("delete error download file!");
        if (file != null && file.exists()) {
            boolean ret = file.delete();
            if (ret)
                CacheHolder.releaseAll();
            Logger.d("Delete fail file : " + ret);
        }
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceivers();
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(2);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Sent only when action_when_done is non-empty. Plain downloads instead get a delayed media
     * scan in onHandleIntent or downloadFiles.
     */
    private void sendDoneBroadcast() {
        if (!"".equals(cloudFile.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_DONE");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFile);
            sendBroadcast(intent);
        }
    }

    /**
     * Unlike the done broadcast, this is sent whatever action_when_done holds.
     */
    private void sendCancelBroadcast() {
        Intent intent = new Intent();
        intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
        intent.setPackage(getPackageName());
        intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFile);
        sendBroadcast(intent);
    }
}
