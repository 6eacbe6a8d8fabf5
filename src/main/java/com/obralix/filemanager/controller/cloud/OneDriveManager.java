/*
 * Wraps a OneDrive client for the file browser. connect signs in and stores the client in
 * CloudTransferQueue, and the other methods read it back through client() instead of keeping their
 * own copy. Folder listings use the ONE_DRIVE cache and a loadingId, so only the newest request's
 * answer reaches the listener. Each change shares one counting callback across its requests, which
 * waits for every answer before one toast and one finish report. Downloads and uploads are only
 * packaged as CloudFileDownload or CloudFileUpload and handed to CloudTransferQueue's services.
 */
package com.obralix.filemanager.controller.cloud;

import android.app.Activity;
import android.content.Context;

import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.activities.cloud.CloudListener;
import com.obralix.filemanager.activities.cloud.DriveTaskCallback;
import com.obralix.filemanager.cache.Cache;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.CloudController;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.controller.onedrive.DefaultCallback;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.onedrive.FileOneDrive;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The OneDrive account (sign-in, sign-out) and the OneDrive browser's operations. The client is
 * the one CloudTransferQueue holds, so uploads and the editor use the same signed-in client.
 * Listings go to listener.onFolderLoaded; a change (create, rename, copy, move, delete) ends with
 * taskCallback.onTaskFinished, which reloads the folder.
 */
public class OneDriveManager {
    private Context context;
    private CloudCallback loginCallback;
    private CloudListener listener;
    private DriveTaskCallback taskCallback;
    private Cache<FileOneDrive> cache;
    /**
     * The folder that refresh reloads. It starts at OneDrive's "root" id and changes only when
     * loadFolder serves or requests a listing; search leaves it alone.
     */
    private String currentFolderId = "root";
    /**
     * The id whose listing may still be shown. listCallback drops answers for any other id, and
     * cancelLoading sets it to null.
     */
    private String loadingId;

    public OneDriveManager(Context context, CloudCallback loginCallback, CloudListener listener, DriveTaskCallback taskCallback) {
        this.context = context;
        this.loginCallback = loginCallback;
        this.listener = listener;
        this.taskCallback = taskCallback;
        this.cache = CacheManager.getCache("ONE_DRIVE");
    }

    /**
     * Reads the shared client on every call, so a sign-in or sign-out through the queue is seen at
     * once; isReady and getAccount treat null as signed out.
     */
    private IOneDriveClient client() {
        return CloudTransferQueue.getInstance().getOneDriveClient();
    }

    /**
     * Signs in (silently when an account is stored) and hands the client to the transfer queue.
     */
    private void connect(final ICallback<Void> callback) {
        // A fresh client is built from the queue's config. loginAndBuildClient needs an Activity,
        // so context must be one or the cast throws ClassCastException.
        new OneDriveClient.Builder()
                .fromConfig(CloudTransferQueue.getInstance().createOneDriveConfig())
                .loginAndBuildClient((Activity) context, new DefaultCallback<IOneDriveClient>(context) {
                    @Override
                    public void success(IOneDriveClient client) {
                        // The client is stored before callback.success runs, so code started from
                        // the callback, such as the retried loadFolder, already finds it and
                        // isReady is true.
                        CloudTransferQueue.getInstance().setOneDriveClient(new AtomicReference<>(client));
                        callback.success(null);
                    }

                    @Override
                    public void failure(ClientException error) {
                        super.failure(error);
                        callback.failure(error);
                    }
                });
    }

    public void startLogin() {
        connect(new DefaultCallback<Void>(context) {
            @Override
            public void success(Void result) {
                if (loginCallback != null) {
                    loginCallback.onLoginSuccess(new UserAccount("ONE_DRIVE", context.getString(R.string.txt_onedrive),
                            getAccount().getServiceRoot()));
                }
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                if (loginCallback != null) {
                    loginCallback.onLoginFailed();
                }
            }
        });
    }

    /**
     * Null when no client is signed in in this process.
     */
    public IAccountInfo getAccount() {
        return client() == null ? null : client().getAuthenticator().getAccountInfo();
    }

    /**
     * Builds the client of the stored account.
     */
    public void reconnect(ICallback<Void> callback) {
        connect(callback);
    }

    /**
     * Signs out; the transfer queue's client goes too.
     */
    public void logout(final CloudController.ActionCallback callback) {
        // client() is used without a null check, so logout must only be called while isReady is
        // true.
        client().getAuthenticator().logout(new DefaultCallback<Void>(context) {
            @Override
            public void success(Void result) {
                CloudTransferQueue.getInstance().setOneDriveClient(new AtomicReference<IOneDriveClient>());
                callback.onSuccess();
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                callback.onFailure();
            }
        });
    }

    public boolean isReady() {
        return client() != null;
    }

    /**
     * isFirstLoad is false, so the cache is bypassed and the current folder is fetched from the
     * network.
     */
    public void refresh() {
        loadFolder(currentFolderId, false);
    }

    /**
     * A first load is served from the cache when it holds the folder. False when offline.
     */
    public boolean loadFolder(final String itemId, final boolean isFirstLoad) {
        // Example: loadFolder("X", true) with X cached calls onFolderLoaded at once with the
        // cached list, without checking the network or signing in. loadFolder("X", false) skips
        // the cache even if it holds X.
        if (isFirstLoad && cache.contains(itemId)) {
            currentFolderId = itemId;
            listener.onFolderLoaded(itemId, null, true, cache.load(itemId));
            return true;
        }
        if (!FileUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            return false;
        }
        if (!isReady()) {
            // With no client yet, connect signs in and this same call is repeated on success,
            // while the caller already gets true. Only success is overridden here, so a failed
            // sign-in never reaches the listener.
            connect(new DefaultCallback<Void>(context) {
                @Override
                public void success(Void result) {
                    loadFolder(itemId, isFirstLoad);
                }
            });
            return true;
        }
        // Both ids are set before the request, so an answer to an older load or search no longer
        // matches loadingId.
        currentFolderId = itemId;
        loadingId = itemId;
        client().getDrive().getItems(itemId).getChildren().buildRequest().get(listCallback(itemId, true));
        return true;
    }

    public void search(String folderId, String query) {
        // A null or empty query falls back to a plain listing of folderId, which also makes it the
        // current folder.
        if (query == null || query.isEmpty()) {
            loadFolder(folderId, false);
            return;
        }
        // Unlike loadFolder, search neither checks the network nor signs in; without a client it
        // does nothing.
        if (!isReady()) return;
        loadingId = folderId;
        // save is false, so search results never overwrite the cached listing of the folder.
        client().getDrive().getItems(folderId).getSearch(query).buildRequest().get(listCallback(folderId, false));
    }

    public void cancelLoading() {
        // folderId.equals(null) is false, so every pending listCallback, success or failure, drops
        // its answer.
        loadingId = null;
    }

    /**
     * A listing is dropped when another load or a cancel came after it; a failed one shows empty.
     */
    private ICallback<IItemCollectionPage> listCallback(final String folderId, final boolean save) {
        return new DefaultCallback<IItemCollectionPage>(context) {
            @Override
            public void success(IItemCollectionPage page) {
                // Example: the user opens folder A, then folder B before A answers; loadingId is
                // now B, so A's late page is ignored here.
                if (!folderId.equals(loadingId)) return;
                List<FileOneDrive> files = new ArrayList<>();
                for (Item item : page.getCurrentPage()) {
                    files.add(toFile(item));
                }
                if (save) cache.save(folderId, files);
                listener.onFolderLoaded(folderId, null, true, files);
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                if (folderId.equals(loadingId)) {
                    listener.onFolderLoaded(folderId, null, true, new ArrayList<FileOneDrive>());
                }
            }
        };
    }

    /**
     * The folder field stays non-null only for folders; downloadAll relies on it to skip folders.
     */
    private FileOneDrive toFile(Item item) {
        FileOneDrive file = new FileOneDrive();
        file.id = item.id;
        file.name = item.name;
        file.folder = item.folder;
        file.lastModifiedDateTime = new com.google.api.client.util.DateTime(item.lastModifiedDateTime.getTime()).toStringRfc3339();
        if (item.getRawObject().has("@content.downloadUrl")) {
            file.downloadUrl = item.getRawObject().get("@content.downloadUrl").getAsString();
        }
        return file;
    }

    /**
     * Sub-folders of a folder for the destination picker.
     */
    public void fetchFileInfo(final String folderId, final CloudFileInfoCallback callback) {
        // onLoadStart fires before the request is sent. No sign-in is attempted here, so a client
        // must already exist.
        callback.onLoadStart(folderId);
        client().getDrive().getItems(folderId).getChildren().buildRequest().get(new DefaultCallback<IItemCollectionPage>(context) {
            @Override
            public void success(IItemCollectionPage page) {
                List<FileInfo> folders = new ArrayList<>();
                for (Item item : page.getCurrentPage()) {
                    if (item.folder == null) continue;
                    FileCloudInfo info = new FileCloudInfo();
                    info.id = item.id;
                    info.setName(item.name);
                    info.isDirectory = true;
                    folders.add(info);
                }
                callback.onFoldersLoaded(folderId, folders);
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                callback.onLoadCancelled(folderId, error.getMessage());
            }
        });
    }

    /**
     * Counts the answers of a change of count items; after the last, a failure is toasted and the
     * task is reported finished.
     */
    private <T> ICallback<T> changeCallback(final int count, final int failedMessage) {
        // One instance serves every request of a change, so done and failed count across all of
        // them.
        return new DefaultCallback<T>(context) {
            int done;
            boolean failed;

            @Override
            public void success(T result) {
                finish();
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                failed = true;
                finish();
            }

            void finish() {
                // Example: a move of 3 ids with one failure. The first two answers return early;
                // the third brings done to 3, shows one toast and reports finished. With count 0
                // no request is sent, so nothing is reported.
                if (++done < count) return;
                if (failed) ToastUtils.showToast(context, context.getString(failedMessage));
                // onTaskFinished(true) is sent even when some items failed; the failure shows only
                // in the toast.
                if (taskCallback != null) taskCallback.onTaskFinished(true);
            }
        };
    }

    public void createFolder(String parentId, String name) {
        Item folder = new Item();
        folder.name = name;
        // The request posts an Item holding just a name and an empty Folder facet to the parent's
        // children, which creates the folder.
        folder.folder = new Folder();
        client().getDrive().getItems(parentId).getChildren().buildRequest()
                .post(folder, this.<Item>changeCallback(1, R.string.message_create_folder_failed));
    }

    public void rename(String itemId, String newName) {
        // Only name is set on the delta, so the PATCH leaves the item's other fields as they are.
        Item delta = new Item();
        delta.name = newName;
        client().getDrive().getItems(itemId).buildRequest().patch(delta, this.<Item>changeCallback(1, R.string.message_rename_failed));
    }

    /**
     * Null entries (items no longer listed) are skipped.
     */
    public void copy(String toFolderId, List<FileOneDrive> items) {
        List<FileOneDrive> files = withoutNulls(items);
        ItemReference parent = new ItemReference();
        parent.id = toFolderId;
        // The count comes from the filtered list, so the callback waits only for the requests
        // actually sent.
        ICallback<Item> callback = changeCallback(files.size(), R.string.message_copy_failed);
        for (FileOneDrive file : files) {
            client().getDrive().getItems(file.id).getCopy(file.name, parent).buildRequest().post(callback);
        }
    }

    public void move(String toFolderId, List<String> itemIds) {
        Item delta = new Item();
        delta.parentReference = new ItemReference();
        // One delta holding only parentReference.id is shared by every patch; changing the parent
        // is what moves the item.
        delta.parentReference.id = toFolderId;
        ICallback<Item> callback = changeCallback(itemIds.size(), R.string.message_move_failed);
        // Every id gets a request with no null filtering, so the count matches itemIds.size().
        for (String id : itemIds) {
            client().getDrive().getItems(id).buildRequest().patch(delta, callback);
        }
    }

    public void delete(List<FileOneDrive> items) {
        List<FileOneDrive> files = withoutNulls(items);
        ICallback<Void> callback = changeCallback(files.size(), R.string.message_delete_failed);
        for (FileOneDrive file : files) {
            client().getDrive().getItems(file.id).buildRequest().delete(callback);
        }
    }

    private List<FileOneDrive> withoutNulls(List<FileOneDrive> items) {
        List<FileOneDrive> files = new ArrayList<>();
        for (FileOneDrive file : items) {
            if (file != null) files.add(file);
        }
        return files;
    }

    public String getLocalPath(FileOneDrive file) {
        // download uses this same path, so callers that ask for it find the file where it lands.
        return FileUtils.getCloudFilePath(context, "ONE_DRIVE", file.id, file.name);
    }

    public void download(FileOneDrive file, String actionWhenDone) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        CloudFileDownload download = toDownload(file, getLocalPath(file));
        download.action_when_done = actionWhenDone;
        CloudTransferQueue.startDownloadService(context, download);
    }

    /**
     * One batch into the cloud download folder; folders are left out.
     */
    public void downloadAll(List<FileOneDrive> files) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        List<CloudFileDownload> list = new ArrayList<>();
        for (FileOneDrive file : files) {
            if (file.folder != null) continue;
            // Unlike download, each file goes to the user's cloud download folder under its plain
            // name, not to the id-based path.
            CloudFileDownload download = toDownload(file, new File(AppSettings.getCloudDownloadPath(context), file.name).getPath());
            download.action_when_done = "";
            list.add(download);
        }
        // The batch carries no file id or URL of its own; listFiles holds the per-file downloads.
        // It is still submitted when every entry was a folder and the list is empty.
        CloudFileDownload batch = new CloudFileDownload();
        batch.type = "ONE_DRIVE";
        batch.action_when_done = "";
        batch.listFiles = list;
        CloudTransferQueue.startDownloadService(context, batch);
    }

    private CloudFileDownload toDownload(FileOneDrive file, String localPath) {
        CloudFileDownload download = new CloudFileDownload();
        download.type = "ONE_DRIVE";
        download.file_id = file.id;
        download.file_name = file.name;
        download.file_url = file.downloadUrl;
        download.local_path = localPath;
        return download;
    }

    public void paste(String folderId, List<String> localPaths) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        CloudFileUpload upload = new CloudFileUpload();
        upload.type = "ONE_DRIVE";
        // item_id names the destination folder, and all local paths travel in one upload request.
        upload.item_id = folderId;
        upload.paths = localPaths;
        CloudTransferQueue.startUploadService(context, upload);
    }
}
