/*
 * Downloads one file, or each item of a batch, by streaming its file_url to local_path, and
 * reports through a ResultReceiver, package-scoped broadcasts and the item's DownloadCallback.
 * onCreate registers the cancel and network receivers; onHandleIntent then runs downloadFile once
 * or through downloadFiles. localFile, both streams, error and cancelled are shared between the
 * worker thread and the receivers on the main thread. The copy loop checks cancelled after each
 * read, so a cancel also stops the transfer between reads.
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
import com.obralix.filemanager.controller.DownloadCallback;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.util.FileOpener;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.observer.ObserverService;
import com.obralix.filemanagerpro.v2.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

public class DownloadOneDriveFileService extends IntentService {
    /**
     * Volatile because cancelDownload sets it on the main thread while downloadFile's loop reads
     * it after every read.
     */
    private volatile boolean cancelled = false;
    private Context context;
    private CloudFileDownload cloudFile;
    private File localFile;
    private OutputStream outputStream;
    private InputStream inputStream;
    private DownloadCallback callback;
    private ResultReceiver resultReceiver;
    private Exception error;

    private int doneCount = 0;
    private int totalCount;
    private int successCount = 0;

    public DownloadOneDriveFileService() {
        super("DownloadOneDriveFileService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        registerReceivers();
    }

    /**
     * Notifies the callback, then cancelDownload closes both streams, deletes the partial file and
     * sends the final result.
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
     * Acts only on the NETWORK_DISCONNECT extra. It requeues the top-level cloudFile, which for a
     * batch is the whole batch, before cancelling.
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

    /**
     * Starting this service to perform action download. If
     * the service is already performing a task this download
     * will be queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            cloudFile = (CloudFileDownload) intent.getExtras().getSerializable("CLOUD_FILE_DOWNLOAD");
            resultReceiver = intent.getExtras().getParcelable("com.obralix.filemanagerpro.v2.RECEIVER");
        }

        // sendResult reports code 1 here because it is given a null file.
        if (cloudFile == null) {
            sendResult(null);
            stopSelf();
            return;
        }

        if (cloudFile.listFiles != null) {
            totalCount = cloudFile.listFiles.size();
        } else totalCount = 1;
        // Resets the batch counter for each intent so a batch's done broadcast still fires when
        // doneCount reaches totalCount.
        doneCount = 0;
        error = null;

        if (!FileUtils.isNetworkAvailable(this.context)) {
            ToastUtils.show(context, context.getString(R.string.txt_network_not_found));
            sendResult(null);
            stopSelf();
            return;
        }

        callback = cloudFile.downloadFileCallBack;

        NotificationHelper.showDownloadProgressNotification(this.context, 2, cloudFile, 0);

        if (cloudFile.listFiles == null) {
            localFile = downloadFile(cloudFile);

            // A plain download (empty action_when_done) is media-scanned so it shows up for other
            // apps.
            if (localFile != null && "".equals(cloudFile.action_when_done)) {
                FileOpener.scanFile(this, localFile.getPath());
            }

            if (localFile == null && !FileUtils.isNetworkAvailable(this.context)) {
                CloudTransferQueue.getInstance().requeueDownload(context, cloudFile);
            }
            // After a cancel, cancelDownload has already sent the final result.
            if (!cancelled) sendResult(localFile);
            if (localFile != null) {
                sendDoneBroadcast();
                if (callback != null)
                    callback.onFileReady(localFile);
            }
        } else {
            downloadFiles();
            if (!cancelled) sendFinalResult();
        }
    }

    /**
     * Registration failures are ignored silently, and a failure in the first call skips the
     * second.
     */
    protected void registerReceivers() {
        try {
            registerReceiver(cancelReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
            registerReceiver(networkReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_DOWNLOAD_FILE"));
        } catch (Exception ignored) {
        }
    }

    protected void unregisterReceivers() {
        try {
            unregisterReceiver(cancelReceiver);
            unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Transfers an arbitrary size file from input/stream to output/stream
     * using connection and buffer.
     */
    protected File downloadFile(CloudFileDownload cloudFile) {
        try {
            ObserverService.sendUntrackPath(context, cloudFile.local_path);
            CacheHolder.releaseAll();
            localFile = new File(cloudFile.local_path);

            CloudTransferQueue.getInstance().setCurrentDownloadCloud(cloudFile.local_path);

            URL url = new URL(cloudFile.file_url);
            URLConnection connection = url.openConnection();
            connection.connect();

            int lengthOfFile = connection.getContentLength();

            inputStream = new BufferedInputStream(url.openStream(), 8192);

            outputStream = new FileOutputStream(localFile);

            byte buffer[] = new byte[1024];
            long total = 0;
            int count;
            int progress = 0;
            // The read happens before the cancelled check, so after a cancel the bytes just read
            // are dropped, not written.
            while ((count = inputStream.read(buffer)) != -1 && !cancelled) {
                total += count;
                // total is a long, so total * 100 does not overflow for large files. The
                // notification updates only when the whole percent rises: with a length of
                // 5,120,000, reaching 51,200 bytes shows 1, and 52,224 bytes stays at 1 with no
                // update.
                if ((int) (total * 100 / lengthOfFile) > progress) {
                    progress = (int) (total * 100 / lengthOfFile);
                    NotificationHelper.showDownloadProgressNotification(context, 2, cloudFile, progress);
                }
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();

            // A cancelled transfer ends here with its partial file deleted and null returned
            // instead of the file.
            if (cancelled) {
                deleteFile(localFile);
                sendCancelBroadcast();
                return null;
            }

            if (cloudFile.local_path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                Logger.d("add to media store");
                FileOpener.scanFile(this, cloudFile.local_path);
            }
            return localFile;
        } catch (Exception ex) {
            // Every exception records the same generic message, deletes the partial file and
            // broadcasts a cancel.
            error = new Exception(context.getString(R.string.lbl_can_not_download_this_file));
            try {
                outputStream.close();
                inputStream.close();
            } catch (Exception ignored) {
            }
            deleteFile(localFile);
            sendCancelBroadcast();
        }
        return null;
    }

    /**
     * Items run one after another, and a failed item does not stop the rest. Each successful item
     * is media-scanned whatever action_when_done holds, and error keeps only the last failure.
     */
    private void downloadFiles() {
        if (cloudFile.listFiles != null && !cloudFile.listFiles.isEmpty()) {
            for (CloudFileDownload item : cloudFile.listFiles) {
                if (cancelled) break;
                File file = downloadFile(item);
                doneCount++;
                if (file != null) {
                    successCount++;
                    FileOpener.scanFile(this, item.local_path);
                }
                // With 3 items the done broadcast fires after the third, even if some items
                // failed; a cancel that breaks the loop early skips it.
                if (doneCount == totalCount) {
                    sendDoneBroadcast();
                }
            }
        }
    }

    /**
     * Code 1 whenever file is null. FILE_DOWNLOADED is put even when null, and no error message is
     * added.
     */
    private void sendResult(File file) {
        cancelNotification();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            // 1 = error result
            int resultCode = file == null ? 1 : 0;
            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFile);
            bundle.putSerializable("FILE_DOWNLOADED", file);
            resultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * Unregisters the receivers first, so no later cancel or network broadcast reaches this
     * instance. The second unregister in onDestroy then throws and is ignored.
     */
    private void sendFinalResult() {
        cancelNotification();
        unregisterReceivers();
        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            // Any recorded error, including a cancel, gives code 1 along with its message.
            int resultCode = 0;
            if (error != null) {
                resultCode = 1;
                bundle.putString("MSG_UP_DOWN_CLOUD_ERROR", error.getMessage());
            }

            bundle.putSerializable("CLOUD_FILE_DOWNLOAD", cloudFile);
            resultReceiver.send(resultCode, bundle);
        }
    }

    /**
     * cancelled is set before the streams close, so the copy loop stops at its next check or fails
     * on its next read.
     */
    private void cancelDownload() {
        cancelled = true;
        error = new Exception(context.getString(R.string.lbl_cancel_download));
        try {
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception ignored) {
        }

        cancelNotification();

        deleteFile(localFile);
        sendFinalResult();
        sendCancelBroadcast();
    }

    /**
     * CacheHolder is released only when the delete actually succeeds.
     */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean ret = file.delete();
            if (ret)
                CacheHolder.releaseAll();
            Logger.d("delete chunk file : " + ret);
        }
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceivers();
        super.onDestroy();
    }

    public void cancelNotification() {
        try {
            NotificationManagerCompat.from(this).cancel(2);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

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
     * Unlike the done broadcast's pairing elsewhere, this cancel broadcast is also skipped when
     * action_when_done is empty.
     */
    private void sendCancelBroadcast() {
        if (!"".equals(cloudFile.action_when_done)) {
            Intent intent = new Intent();
            intent.setAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            intent.setPackage(getPackageName());
            intent.putExtra("CLOUD_FILE_DOWNLOAD", cloudFile);
            sendBroadcast(intent);
        }
    }
}
