/*
 * Keeps one shared set of queues for pending cloud downloads and uploads, and starts at most one
 * transfer per direction at a time. Enqueueing builds a string key for the transfer, ignores
 * duplicate keys, stores the transfer in a map under its key and broadcasts that an item was
 * added. startNextDownload and startNextUpload take the head key, claim the single active slot and
 * start that provider's service with a result receiver. The finish handlers free the slot, drop
 * the map entry unless the key was queued again, and show toasts, notifications and refresh
 * broadcasts. The class also holds the OneDrive client reference and sets up the OneDrive, Dropbox
 * and Box clients.
 */
package com.obralix.filemanager.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.androidsdk.content.BoxConfig;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.controller.onedrive.DefaultCallback;
import com.obralix.filemanager.services.UDCloudService;
import com.obralix.filemanager.services.download.DownloadBoxFileService;
import com.obralix.filemanager.services.download.DownloadDropBoxFileService;
import com.obralix.filemanager.services.download.DownloadGoogleFileService;
import com.obralix.filemanager.services.download.DownloadOneDriveFileService;
import com.obralix.filemanager.services.upload.UploadFileBoxService;
import com.obralix.filemanager.services.upload.UploadFileDropBoxService;
import com.obralix.filemanager.services.upload.UploadFileGoogleDriveService;
import com.obralix.filemanager.services.upload.UploadFileOneDriveService;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CloudTransferQueue {
    public static final String RECEIVER = "com.obralix.filemanagerpro.v2.RECEIVER";
    public static final String KEY_CLOUD_FILE_DOWNLOAD = "CLOUD_FILE_DOWNLOAD";
    public static final String KEY_CLOUD_FILE_UPLOAD = "CLOUD_FILE_UPLOAD";
    public static final String RECEIVER_UPDATE_DOWNLOAD_FILE = "com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_DOWNLOAD_FILE";
    public static final String RECEIVER_UPDATE_UPLOAD_FILE = "com.obralix.filemanagerpro.v2.RECEIVER_UPDATE_UPLOAD_FILE";
    public static final String RECEIVER_REFRESH_LIST_FILE_CLOUD = "com.obralix.filemanagerpro.v2.RECEIVER_REFRESH_LIST_FILE_CLOUD";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CloudTransferQueue instance;
    /**
     * Set through setContext and used for Prefs access, batch item labels, the OneDrive callback
     * and Dropbox init. It is separate from the context each method receives as a parameter.
     */
    private Context context;
    /**
     * Keys of pending downloads in start order; index 0 starts next, and requeueing inserts at
     * index 0.
     */
    private ArrayList<String> downloadQueue;
    /**
     * Download details by key. An entry outlives its queue slot: startNextDownload removes the key
     * from the queue but leaves this entry until onDownloadFinished.
     */
    private Map<String, CloudFileDownload> downloadMap;
    private ArrayList<String> uploadQueue;
    private Map<String, CloudFileUpload> uploadMap;
    /**
     * Transfers started and not yet reported finished. A new transfer starts only while this is
     * below 1.
     */
    private int activeDownloads;
    private int activeUploads;

    /**
     * Starts as an empty reference. setOneDriveClient can swap in a reference shared elsewhere,
     * and initOneDriveClient fills whichever reference is current at success time.
     */
    private AtomicReference<IOneDriveClient> oneDriveClient;

    public CloudTransferQueue() {
        downloadQueue = new ArrayList<>();
        downloadMap = new HashMap<>();
        uploadQueue = new ArrayList<>();
        uploadMap = new HashMap<>();
        activeDownloads = 0;
        activeUploads = 0;
        oneDriveClient = new AtomicReference<>();
    }

    public void setOneDriveClient(AtomicReference<IOneDriveClient> oneDriveClient) {
        this.oneDriveClient = oneDriveClient;
    }

    /**
     * Returns null both when the reference itself is null and when no client has been set in it.
     */
    public IOneDriveClient getOneDriveClient() {
        if (oneDriveClient == null)
            return null;
        return oneDriveClient.get();
    }

    public static CloudTransferQueue getInstance() {
        if (instance == null) {
            instance = new CloudTransferQueue();
        }

        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only pending queues count, so a transfer that has already started and left its queue does
     * not make this false.
     */
    public boolean isIdle() {
        return downloadQueue.isEmpty() && uploadQueue.isEmpty();
    }

    public void enqueueDownload(Context context, CloudFileDownload download) {
        // At 10 pending keys the download is turned away. The limit toast shows only when
        // action_when_done is empty, so a download with a follow-up action is dropped without a
        // message.
        if (downloadQueue.size() >= 10) {

            String downloadSupport = context.getString(R.string.lbl_app_supports_down) + " " + 10 + " " + context.getString(R.string.lbl_app_supports_up_down_maximum);
            if ("".equals(download.action_when_done))
                ToastUtils.show(context, downloadSupport.trim());
            return;
        }

        String key = downloadKey(download);

        // A duplicate key is ignored with no toast or broadcast, so the map keeps the first
        // download object.
        if (!downloadQueue.contains(key)) {
            downloadQueue.add(key);
            downloadMap.put(key, download);

            notifyDownloadAdded(context);

            // The start toast shows only when there is no follow-up action. A batch gets the
            // multi-file message; a single file gets its own name.
            if ("".equals(download.action_when_done)) {
                if (download.listFiles == null)
                    ToastUtils.show(context, context.getString(R.string.lbl_start_download) + " " + download.file_name);
                else
                    ToastUtils.show(context, context.getString(R.string.message_start_download_multi_file));
            }
        }
    }

    public void enqueueUpload(Context context, CloudFileUpload upload) {
        // Uploads are capped at 5 pending keys. Unlike downloads, a rejected upload always gets
        // the limit toast.
        if (uploadQueue.size() >= 5) {

            String uploadSupport = context.getString(R.string.lbl_app_supports_up) + " 5 " + context.getString(R.string.lbl_app_supports_up_down_maximum);
            ToastUtils.show(context, uploadSupport.trim());
            return;
        }

        String key = uploadKey(upload);

        if (!uploadQueue.contains(key)) {
            uploadQueue.add(key);
            uploadMap.put(key, upload);

            notifyUploadAdded(context);
        }
    }

    public void requeueDownload(Context context, CloudFileDownload cloudFileDownload) {
        String key = downloadKey(cloudFileDownload);
        Logger.debug("reAddCloudFileDownloadToQueue: \n" + key);
        // The key goes to the head so it starts next. There is no limit check, broadcast or toast,
        // and a key already queued stays where it is.
        if (!downloadQueue.contains(key)) {
            downloadQueue.add(0, key);
            downloadMap.put(key, cloudFileDownload);

        }
    }

    public void requeueUpload(Context context, CloudFileUpload cloudFileUpload) {
        String key = uploadKey(cloudFileUpload);
        // Same head-of-queue insert as requeueDownload, skipped when the key is already queued.
        if (!uploadQueue.contains(key)) {
            uploadQueue.add(0, key);
            uploadMap.put(key, cloudFileUpload);

        }
    }

    public void startNextDownload(Context context, UDCloudService.CloudDownloadResultReceiver resultReceiver) {
        // The active check comes first, so while a download runs, later calls return without
        // checking the network or touching the queue.
        if (activeDownloads >= 1)
            return;

        // With no network the queue is left alone and no slot is taken, so a later call can try
        // again.
        if (!FileUtils.isNetworkConnected(context)) {
            ToastUtils.show(context, context.getString(R.string.txt_network_not_found));
            Logger.debug("isNetworkConnect: false");
            return;
        }

        if (!downloadQueue.isEmpty()) {
            // The slot is taken and the head key removed before the provider is matched; the map
            // entry stays for onDownloadFinished.
            activeDownloads += 1;

            String key = downloadQueue.get(0);
            downloadQueue.remove(0);

            if (downloadMap.containsKey(key)) {
                CloudFileDownload download = downloadMap.get(key);

                Intent intent = new Intent();
                // The download goes under the literal "CLOUD_FILE_DOWNLOAD", which equals
                // KEY_CLOUD_FILE_DOWNLOAD, the key onDownloadFinished reads from the result
                // bundle.
                intent.putExtra(RECEIVER, resultReceiver);
                intent.putExtra("CLOUD_FILE_DOWNLOAD", download);
                if (download.type.equals(CloudActions.GOOGLE_DRIVE)) {
                    intent.setClass(context, DownloadGoogleFileService.class);
                    context.startService(intent);
                }
                if (download.type.equals(CloudActions.ONE_DRIVE)) {
                    intent.setClass(context, DownloadOneDriveFileService.class);
                    context.startService(intent);
                }
                if (download.type.equals(CloudActions.DROPBOX)) {
                    intent.setClass(context, DownloadDropBoxFileService.class);
                    context.startService(intent);
                }
                if (download.type.equals(CloudActions.BOX)) {
                    intent.setClass(context, DownloadBoxFileService.class);
                    context.startService(intent);
                }

            }
        }
    }

    public void setCurrentDownloadCloud(String type) {
        // Stored through the field context, so setContext must be called before this or the
        // getters below.
        Prefs.put(context, "CURRENT_DOWNLOAD_CLOUD", type);
    }

    public void clearCurrentDownloadCloud() {
        Prefs.put(context, "CURRENT_DOWNLOAD_CLOUD", "");
    }

    public String getCurrentDownloadCloud() {
        return Prefs.get(context, "CURRENT_DOWNLOAD_CLOUD", "");
    }

    public boolean hasCurrentDownloadCloud() {
        // Any non-empty stored type counts as a current download; clearCurrentDownloadCloud stores
        // an empty string.
        String type = Prefs.get(context, "CURRENT_DOWNLOAD_CLOUD", "");
        return !type.isEmpty();
    }

    public void startNextUpload(Context context, UDCloudService.CloudUploadResultReceiver resultReceiver) {
        // Same single-slot flow as startNextDownload, with one extra case for OneDrive.
        if (activeUploads >= 1)
            return;

        if (!FileUtils.isNetworkConnected(context)) {
            ToastUtils.show(context, context.getString(R.string.txt_network_not_found));
            return;
        }

        if (!uploadQueue.isEmpty()) {
            activeUploads += 1;

            String key = uploadQueue.get(0);
            uploadQueue.remove(0);

            if (uploadMap.containsKey(key)) {
                CloudFileUpload upload = uploadMap.get(key);

                Intent intent = new Intent();
                intent.putExtra(RECEIVER, resultReceiver);
                intent.putExtra("CLOUD_FILE_UPLOAD", upload);
                if (upload.type.equals(CloudActions.GOOGLE_DRIVE)) {
                    intent.setClass(context, UploadFileGoogleDriveService.class);
                    context.startService(intent);
                }
                if (upload.type.equals(CloudActions.ONE_DRIVE)) {
                    // With no OneDrive client the slot is given back, the key goes back to the
                    // head and a client build starts. The upload stays queued until a later
                    // startNextUpload call finds the client set.
                    if (getOneDriveClient() == null) {
                        activeUploads -= 1;
                        uploadQueue.add(0, key);
                        initOneDriveClient();
                        return;
                    }
                    intent.setClass(context, UploadFileOneDriveService.class);
                    context.startService(intent);
                }
                if (upload.type.equals(CloudActions.DROPBOX)) {
                    intent.setClass(context, UploadFileDropBoxService.class);
                    context.startService(intent);
                }
                if (upload.type.equals(CloudActions.BOX)) {
                    intent.setClass(context, UploadFileBoxService.class);
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * The key is type, a dash, then a per-provider id. For example, Google Drive file "abc" gives
     * "GOOGLE_DRIVE-abc". An unknown type gives just "TYPE-", and a null id appends "null". A batch
     * appends the keys of its files, so batches of other files get other keys.
     */
    private String downloadKey(CloudFileDownload download) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(download.type).append("-");
        if (download.type.equals(CloudActions.GOOGLE_DRIVE))
            keyBuilder.append(download.file_id);
        if (download.type.equals(CloudActions.BOX))
            keyBuilder.append(download.file_id);
        if (download.type.equals(CloudActions.ONE_DRIVE))
            keyBuilder.append(download.file_url);
        if (download.type.equals(CloudActions.DROPBOX))
            keyBuilder.append(download.path_lower);
        if (download.listFiles != null)
            for (CloudFileDownload item : download.listFiles) keyBuilder.append(downloadKey(item));
        return keyBuilder.toString().trim();
    }

    /**
     * The key is type-target-uri-paths. The same files uploaded to one folder are deduplicated,
     * while other files or two folders give two keys. A null uri becomes "null" through
     * String.valueOf.
     */
    private String uploadKey(CloudFileUpload upload) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(upload.type);
        if (upload.type.equals(CloudActions.GOOGLE_DRIVE))
            keyBuilder.append("-").append(upload.folder_id);
        if (upload.type.equals(CloudActions.BOX))
            keyBuilder.append("-").append(upload.folder_id);
        if (upload.type.equals(CloudActions.ONE_DRIVE))
            keyBuilder.append("-").append(upload.item_id);
        if (upload.type.equals(CloudActions.DROPBOX))
            keyBuilder.append("-").append(upload.remote_folder_path);
        keyBuilder.append("-").append(String.valueOf(upload.uri)).append("-").append(upload.paths);
        return keyBuilder.toString().trim();
    }

    private void notifyDownloadAdded(Context context) {
        // The added-marker extra lets a receiver of this action tell an addition apart from other
        // updates.
        Intent intent = new Intent(RECEIVER_UPDATE_DOWNLOAD_FILE);
        intent.putExtra("CLOUD_FILE_DOWNLOAD_ADDED", "CLOUD_FILE_DOWNLOAD_ADDED");
        context.sendBroadcast(intent);
    }

    private void notifyUploadAdded(Context context) {
        Intent intent = new Intent(RECEIVER_UPDATE_UPLOAD_FILE);
        intent.putExtra("CLOUD_FILE_UPLOAD_ADDED", "CLOUD_FILE_UPLOAD_ADDED");
        context.sendBroadcast(intent);
    }

    private void notifyListChanged(Context context) {
        // A null context sends no broadcast.
        if (context == null)
            return;
        Intent intent = new Intent(RECEIVER_REFRESH_LIST_FILE_CLOUD);
        intent.putExtra("NOTIFY_DATA_SET_CHANGED", "NOTIFY_DATA_SET_CHANGED");
        context.sendBroadcast(intent);
    }

    public void onDownloadFinished(Context context, int resultCode, Bundle data) {
        // The slot is freed before the null-data check, so even an empty result lets the next
        // startNextDownload go ahead.
        activeDownloads -= 1;

        if (data == null) return;

        CloudFileDownload download = null;

        if (data.containsKey(KEY_CLOUD_FILE_DOWNLOAD))
            download = (CloudFileDownload) data.get(KEY_CLOUD_FILE_DOWNLOAD);

        if (download != null && downloadMap.containsKey(downloadKey(download))) {
            onTransferMessage(context, download.file_name);
            // The entry is kept if the same key was requeued in the meantime, because the queued
            // key still needs it to start again.
            if (!downloadQueue.contains(downloadKey(download)))
                downloadMap.remove(downloadKey(download));
        }

        // Result code 0 is success. A single file is announced with the path from the
        // FILE_DOWNLOADED extra, a one-item batch with its first item's local_path, and a larger
        // batch with a count, for example "3 items". Any exception here is logged and the toast is
        // skipped.
        if (resultCode == 0 && download != null) {
            try {

                StringBuilder sb = new StringBuilder();
                if (download.listFiles == null) {
                    sb.append(download.file_name).append(" ").append(context.getString(R.string.lbl_has_been_download));
                    NotificationHelper.showDownloadSuccessNotification(context, ((File) data.getSerializable("FILE_DOWNLOADED")).getAbsolutePath(), download);
                } else {
                    int size = download.listFiles.size();
                    if (size == 1) {
                        sb.append(size).append(" ").append(this.context.getString(R.string.lbl_item)).append(" ").append(context.getString(R.string.lbl_has_been_download));
                        NotificationHelper.showDownloadSuccessNotification(context, download.listFiles.get(0).local_path, download.listFiles.get(0));
                    } else {
                        sb.append(size).append(" ").append(this.context.getString(R.string.lbl_items)).append(" ").append(context.getString(R.string.lbl_has_been_download));
                        NotificationHelper.showSuccessNotification(context, sb.toString());
                    }

                }
                ToastUtils.show(context, sb.toString());
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        // Result code 1 is failure: the service's message is shown if present, plus a network
        // toast when offline.
        if (resultCode == 1) {
            if (data.containsKey("MSG_UP_DOWN_CLOUD_ERROR"))
                ToastUtils.show(context, data.getString("MSG_UP_DOWN_CLOUD_ERROR"));

            if (!FileUtils.isNetworkConnected(context))
                ToastUtils.show(context, context.getString(R.string.txt_network_not_found));

        }
        // Sent for every result code once data is non-null, so the list refreshes after success
        // and failure alike.
        notifyListChanged(context);
    }

    public void onUploadFinished(Context context, int resultCode, Bundle data) {
        // Frees the upload slot first, as onDownloadFinished does for downloads.
        activeUploads -= 1;

        if (data == null) return;

        CloudFileUpload upload = null;
        if (data != null && data.containsKey(KEY_CLOUD_FILE_UPLOAD)) {
            upload = (CloudFileUpload) data.get(KEY_CLOUD_FILE_UPLOAD);
        }
        if (upload != null && uploadMap.containsKey(uploadKey(upload))) {
            if (!uploadQueue.contains(uploadKey(upload)))
                uploadMap.remove(uploadKey(upload));
        }
        // On success the upload, which may be null if the bundle lacked it, goes to the
        // notification and to a refresh broadcast. Unlike downloads, uploads send no refresh on
        // failure.
        if (resultCode == 0) {
            try {
                ToastUtils.show(context, "" + context.getString(R.string.txt_upload_success));
                NotificationHelper.showUploadSuccessNotification(context, upload);
                broadcastUploadRefresh(context, upload);
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        if (resultCode == 1) {
            if (context == null) {
                return;
            }

            if (data != null) {
                if (data.containsKey("MSG_UP_DOWN_CLOUD_ERROR"))
                    ToastUtils.show(context, data.getString("MSG_UP_DOWN_CLOUD_ERROR"));
            }
        }
    }

    private void onTransferMessage(Context context, String fileName) {
    }

    private void broadcastUploadRefresh(Context context, CloudFileUpload upload) {
        Intent intent = new Intent(RECEIVER_REFRESH_LIST_FILE_CLOUD);
        intent.putExtra("REFRESH_LIST_FILE", "REFRESH_LIST_FILE");
        intent.putExtra(KEY_CLOUD_FILE_UPLOAD, upload);
        context.sendBroadcast(intent);
    }


    public int getDownloadCount() {
        // Counts pending keys only, not the transfer in progress.
        return downloadQueue.size();
    }

    public int getUploadCount() {
        return uploadQueue.size();
    }


    /**
     * Logs in and builds a OneDrive client, passing null as the first argument. On success the
     * client is stored in the current reference, where getOneDriveClient and startNextUpload find
     * it. A failure leaves the reference unchanged, so the next OneDrive upload attempt starts
     * another build.
     */
    public synchronized void initOneDriveClient() {

        DefaultCallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(context) {

            @Override
            public void success(IOneDriveClient iOneDriveClient) {
                onClientReady(iOneDriveClient);
            }

            @Override
            public void failure(ClientException error) {
            }

            public void onClientReady(IOneDriveClient client) {
                oneDriveClient.set(client);
            }
        };

        new OneDriveClient.Builder()
                .fromConfig(createOneDriveConfig())
                .loginAndBuildClient(null, callback);
    }

    /**
     * The authenticator supplies the requested scopes and the client id, and debug-level logging
     * is turned on for the SDK logger.
     */
    public IClientConfig createOneDriveConfig() {
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {

            @Override
            public String[] getScopes() {
                return new String[]{"onedrive.readwrite", "onedrive.appfolder", "wl.offline_access"};
            }

            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

        });

        config.getLogger().setLoggingLevel(LoggerLevel.Debug);

        return config;
    }

    public void initDropboxClient(Context context) {
        // The token is read from Prefs with the given context and is an empty string when none is
        // stored; CloudClient.init receives the field context.
        String accessToken = Prefs.get(context, "dropbox-access-token", "");
        CloudClient.init(this.context, accessToken);
    }

    public void initBoxConfig() {
        // BoxConfig fields are static, so once set these values apply to every Box use in the
        // process.
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
        BoxConfig.REDIRECT_URL = "https://app.box.com";
    }

    public static void startDownloadService(Context context, CloudFileDownload download) {

        // Unlike startNextDownload, this hands the download to UDCloudService, tagged with a
        // DOWNLOAD_FILE marker extra.
        Intent intent = new Intent(context, UDCloudService.class);
        intent.putExtra("DOWNLOAD_FILE", "DOWNLOAD_FILE");
        intent.putExtra("CLOUD_FILE_DOWNLOAD", download);
        context.startService(intent);
    }

    public static void startUploadService(Context context, CloudFileUpload upload) {
        // Shows the uploading toast before starting UDCloudService with an UPLOAD_FILE marker
        // extra.
        ToastUtils.show(context, context.getString(R.string.lbl_uploading));
        Intent intent = new Intent(context, UDCloudService.class);
        intent.putExtra("UPLOAD_FILE", "UPLOAD_FILE");
        intent.putExtra("CLOUD_FILE_UPLOAD", upload);
        context.startService(intent);
    }
}
