/*
 * Runs cloud downloads and uploads as a foreground service through the shared CloudTransferQueue
 * singleton. onStartCommand enqueues a download or upload taken from the Intent and asks the queue
 * to start the next one, passing a result receiver. Each receiver reports the finish to the queue
 * and stops the service once the queue is idle; otherwise it starts the next transfer while the
 * network is up. Two broadcast receivers registered in onCreate open downloaded files on request
 * and react to connectivity changes. On creation the service also discards a download that is
 * still recorded as current.
 */
package com.obralix.filemanager.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;
import com.utils.ToastUtils;

import java.io.File;

public class UDCloudService extends Service {
    private Context context;
    private CloudDownloadResultReceiver downloadReceiver;
    private CloudUploadResultReceiver uploadReceiver;

    @Override
    public void onCreate() {
        Logger.d("onCreate UDCloudService");
        super.onCreate();
        context = this;
        // The queue is a process-wide singleton and needs a Context before any enqueue or start
        // call, so it is set first.
        CloudTransferQueue.getInstance().setContext(context);
        if (downloadReceiver == null) {
            // Both receivers wrap a Handler made on the thread running onCreate, so transfer
            // results are handled on that thread.
            downloadReceiver = new CloudDownloadResultReceiver(new Handler());
        }
        if (uploadReceiver == null) {
            uploadReceiver = new CloudUploadResultReceiver(new Handler());
        }
        // Any exception from registration is ignored; onDestroy likewise ignores errors when
        // unregistering.
        try {
            registerReceiver(fileOpenReceiver, new IntentFilter("com.obralix.filemanagerpro.v2.RECEIVER_OPEN_FILE"));
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
        }

        //clean up an item stuck in the queue
        if (CloudTransferQueue.getInstance().hasCurrentDownloadCloud()) {
            Logger.d("has item stuck in Queue");
            // A current download that is still recorded at creation means its result never reached
            // the download receiver. The service cancels a fixed-id notification, deletes the file
            // at the recorded path and releases caches only if that delete worked. It then clears
            // the record and stops itself.
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(2);
            String currentDownloadCloud = CloudTransferQueue.getInstance().getCurrentDownloadCloud();
            if (!currentDownloadCloud.isEmpty()) {
                File currentFile = new File(currentDownloadCloud);
                if (currentFile.delete()) {
                    CacheHolder.releaseAll();
                }
                CloudTransferQueue.getInstance().clearCurrentDownloadCloud();
            }
            stopSelf();
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Action_File");
        builder.setSmallIcon(R.mipmap.ic_app)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_action_file));

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.d("service is killed!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("start service normally!");
        startForeground(1, buildNotification());
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Presence is tested with "DOWNLOAD_FILE", but the job is read from
            // "CLOUD_FILE_DOWNLOAD", so a sender must put both keys.
            if (extras.containsKey("DOWNLOAD_FILE")) {
                Logger.d("start download file");
                CloudFileDownload fileDownloadCloud = (CloudFileDownload) extras.getSerializable("CLOUD_FILE_DOWNLOAD");
                CloudTransferQueue.getInstance().enqueueDownload(context, fileDownloadCloud);
                CloudTransferQueue.getInstance().startNextDownload(context, downloadReceiver);
            }

            // This is not an else branch: one Intent may carry both a download and an upload, and
            // both are queued.
            if (extras.containsKey("UPLOAD_FILE")) {
                CloudFileUpload fileUploadCloud = (CloudFileUpload) extras.getSerializable("CLOUD_FILE_UPLOAD");
                CloudTransferQueue.getInstance().enqueueUpload(context, fileUploadCloud);
                CloudTransferQueue.getInstance().startNextUpload(context, uploadReceiver);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(fileOpenReceiver);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * When the queue reports idle, caches are released and "REFRESH_DATA_FRAGMENT" is broadcast.
     * The service then leaves the foreground, dropping its notification, and stops.
     */
    private void stopIfFinished() {
        if (CloudTransferQueue.getInstance().isIdle()) {
            CacheHolder.releaseAll();
            sendBroadcast(new Intent("REFRESH_DATA_FRAGMENT"));
            stopForeground(true);
            stopSelf();
        }
    }

    //Broadcast receiver for OPEN_FILE notification
    private BroadcastReceiver fileOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                // The file is opened with the service's own context. A missing file shows a toast
                // using the broadcast's context, and any error while opening is only logged.
                if (extras.containsKey("FILE_PATH")) {
                    try {
                        String filePath = extras.getString("FILE_PATH");
                        Logger.i("file_path: " + filePath);
                        File cloud_file_download = new File(filePath);
                        if (cloud_file_download.exists()) {
                            FileUtils.openFile(cloud_file_download, UDCloudService.this.context, false);
                        } else {
                            ToastUtils.show(context, context.getString(R.string.lbl_file_does_not_exist));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }
        }
    };

    //Broadcast receiver for network connectivity changes
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On reconnect, both queues get a start request. On loss, the download and upload
            // update actions are each broadcast with a NETWORK_DISCONNECT extra.
            if (FileUtils.isNetworkConnected(context)) {
                CloudTransferQueue.getInstance().startNextDownload(UDCloudService.this.context, downloadReceiver);
                CloudTransferQueue.getInstance().startNextUpload(UDCloudService.this.context, uploadReceiver);
            } else {
                broadcastDownloadDisconnected(UDCloudService.this.context);
                broadcastUploadDisconnected(UDCloudService.this.context);
            }
        }
    };

    public class CloudUploadResultReceiver extends ResultReceiver {
        CloudUploadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The queue records the finish first, so isIdle in stopIfFinished already counts this
            // transfer as done. The next upload starts only while connected; otherwise the network
            // receiver restarts it on reconnect.
            CloudTransferQueue.getInstance().onUploadFinished(context, resultCode, resultData);
            // update main fragment
            stopIfFinished();

            // upload next file
            if (FileUtils.isNetworkConnected(context)) {
                CloudTransferQueue.getInstance().startNextUpload(context, uploadReceiver);
            }
        }
    }

    public class CloudDownloadResultReceiver extends ResultReceiver {
        CloudDownloadResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Logger.d("receive Download Process");
            CloudTransferQueue.getInstance().onDownloadFinished(context, resultCode, resultData);
            // Clearing the current-download record here keeps onCreate from treating this download
            // as stuck on a later start.
            CloudTransferQueue.getInstance().clearCurrentDownloadCloud();
            // update main fragment
            stopIfFinished();

            // download next file
            if (FileUtils.isNetworkConnected(context)) {
                CloudTransferQueue.getInstance().startNextDownload(context, downloadReceiver);
            }
        }
    }

    private void broadcastDownloadDisconnected(Context context) {
        Intent intent = new Intent("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_DOWNLOAD_FILE");
        intent.putExtra("NETWORK_DISCONNECT", "NETWORK_DISCONNECT");
        context.sendBroadcast(intent);
    }

    private void broadcastUploadDisconnected(Context context) {
        Intent intent = new Intent("com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE");
        intent.putExtra("NETWORK_DISCONNECT", "NETWORK_DISCONNECT");
        context.sendBroadcast(intent);
    }
}
