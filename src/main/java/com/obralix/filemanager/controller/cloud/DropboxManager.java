/*
 * Drives the Dropbox integration for the file manager. startLogin launches the OAuth flow, and
 * fetchAccount then saves the token, builds the shared CloudClient and reports the account to the
 * login callback. The access token and user id are kept in Prefs. Most operations take their
 * client from CloudClient.getClient(), so initClient must have run before them. Each operation
 * runs as a background task whose callbacks reload the listener or show a failure toast. Listings
 * may be answered from the cache, and downloads and uploads are queued as transfer records through
 * CloudTransferQueue.
 */
package com.obralix.filemanager.controller.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.dropbox.AccountTask;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.controller.dropbox.CopyTask;
import com.obralix.filemanager.controller.dropbox.CreateFolderTask;
import com.obralix.filemanager.controller.dropbox.DeleteTask;
import com.obralix.filemanager.controller.dropbox.DropboxSessionHelper;
import com.obralix.filemanager.controller.dropbox.ListFolderTask;
import com.obralix.filemanager.controller.dropbox.ListFolderWithDialogTask;
import com.obralix.filemanager.controller.dropbox.MoveTask;
import com.obralix.filemanager.controller.dropbox.RenameTask;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.cache.Cache;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DropboxManager {

    private Context context;
    private CloudCallback callback;
    private CloudEntriesListener listener;
    private Cache fileCache;
    /**
     * Holds only the newest listing task, which is the one cancelLoading stops.
     */
    private ListFolderWithDialogTask listTask;
    /**
     * Incremented for each network listing and reset to 0 when a listing succeeds or cancelLoading
     * runs.
     */
    private int pendingListings = 0;
    /**
     * Set by startLogin and cleared by fetchAccount, so the account is loaded at most once per
     * login attempt.
     */
    private boolean accountPending = false;

    public DropboxManager(Context context, CloudCallback callback, CloudEntriesListener listener, Cache fileCache) {
        this.context        = context;
        this.callback       = callback;
        this.listener       = listener;
        this.fileCache      = fileCache;
    }

    public void startLogin(){
        accountPending = true;
        // Stores an unlocked flag in Prefs before the OAuth screen is opened.
        Prefs.put(context, "KEY_APP_IS_UNLOCKED", true);
        // the build flag selects which Dropbox app key is used
        if(AppConfig.isAlternateBuild) {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        }else Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY_2");
    }


    /**
     * The stored token and user id are cleared at once, so a later saveAuthToken starts empty.
     * Revocation runs on a new thread because Android forbids network calls on the main thread. A
     * revoke failure is only logged, and local state stays cleared.
     */
    public void logout() {
        try {
            final String accessToken = Prefs.get(context, "dropbox-access-token", "");
            Prefs.put(context, "dropbox-access-token", "");
            Prefs.put(context, "dropbox-user-id", "");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        CloudClient.init(context, accessToken);
                        CloudClient.getClient().auth().tokenRevoke();
                        CloudClient.setClient(null);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Logger.error(e);
        }
    }


    /**
     * Prefers a token already in Prefs. Only when that is empty does it take the token from the
     * finished OAuth flow; a null result leaves the client uninitialised. The user id is written
     * only when it is non-null and differs from the stored one.
     */
    public void saveAuthToken() {
        String uid;

        String accessToken = Prefs.get(context, "dropbox-access-token", "");
        if (accessToken.isEmpty()) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                Prefs.put(context, "dropbox-access-token", accessToken);
                initClient(accessToken);
            }
        } else {
            initClient(accessToken);
        }

        uid = Auth.getUid();
        String storedUid = Prefs.get(context, "dropbox-user-id", "");
        if (uid != null && !uid.equals(storedUid)) {
            Prefs.put(context, "dropbox-user-id", uid);
        }

    }

    /**
     * The counter is reset even when no task is running.
     */
    public void cancelLoading(){
        if(listTask != null && listTask.isRunning()){
            listTask.cancel(true);
        }
        pendingListings = 0;
    }

    /**
     * DropboxSessionHelper receives the client that CloudClient.init has just built, so the two
     * always share the same client.
     */
    public void initClient(String accessToken) {
        CloudClient.init(context, accessToken);
        DropboxSessionHelper.init(context, CloudClient.getClient());
    }

    /**
     * Keyed by folder path. Cached entries are reported with isFirstLoad true, network results
     * with false, and failures as an empty list with true. Returns false only when there is no
     * network.
     */
    public boolean loadFolder(final String folderPath, boolean isFirstLoad) {
        if (isFirstLoad && fileCache.contains(folderPath)) {
            listener.onDropboxFolderLoaded(folderPath, true, fileCache.load(folderPath));
            return true;
        }
        Logger.log("");
        if (!FileUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            return false;
        }

        pendingListings++;
        listTask = new ListFolderWithDialogTask(context, CloudClient.getClient(), new ListFolderWithDialogTask.ListFolderCallback() {
            public void onFolderListed(ListFolderResult result) {
                listener.onDropboxFolderLoaded(folderPath, false, result.getEntries());
                pendingListings = 0;
            }

            public void onError(Exception e) {
                FileUtils.hideProgressDialog();
                // The dialog is hidden before the failure is turned into an empty listing.
                onListFailed(folderPath, e);
            }
        });
        listTask.execute(new String[]{folderPath});
        return true;
    }

    /**
     * Details for a single entry are fetched by listing its path; results go to the given
     * callback, not the shared listener.
     */
    public void fetchFileInfo(String entryPath, com.obralix.filemanager.activities.cloud.CloudFileInfoCallback listener){
        new ListFolderTask(context,entryPath,CloudClient.getClient(),listener).execute();
    }

    public void createFolder(String currPath, String name) {
        CreateFolderTask task = new CreateFolderTask(context, CloudClient.getClient(),
                new CreateFolderTask.CreateFolderCallback() {
                    @Override
                    public void onSuccess() {
                        listener.reload(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        ToastUtils.showToast(context,context.getString(R.string.message_create_folder_failed));
                    }
                });
        // The new folder's path is the parent path plus "/" plus the name, e.g. "/docs" and "new"
        // give "/docs/new", and a root of "" gives "/new".
        task.execute(currPath+"/"+name);
    }

    /**
     * Each path in the list is copied into currPath; a single success reload covers the whole
     * batch.
     */
    public void copyItems(String currPath, List<String> paths){
        CopyTask task = new CopyTask(context, currPath, paths, CloudClient.getClient(), new CopyTask.CopyCallback() {
            @Override
            public void onSuccess() {
                listener.reload(true);
            }

            @Override
            public void onError(Exception e) {
                Logger.error(e);
                ToastUtils.showToast(context,context.getString(R.string.message_copy_failed));
            }
        });
        task.execute();
    }

    public void moveItems(String currPath, List<String> paths) {
        MoveTask task = new MoveTask(context, currPath, paths, CloudClient.getClient(), new MoveTask.MoveCallback() {
            @Override
            public void onSuccess() {
                listener.reload(true);
            }

            @Override
            public void onError(Exception e) {
                Logger.error(e);
                ToastUtils.showToast(context,context.getString(R.string.message_move_failed));
            }
        });
        task.execute();
    }

    /**
     * The paths are handed to the task as its execute arguments; on success the listing reloads.
     */
    public void deleteItems(String[] entries) {
        DeleteTask task = new DeleteTask(context, CloudClient.getClient(), new DeleteTask.DeleteCallback() {
            @Override
            public void onSuccess() {
                listener.reload(true);
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showToast(context,context.getString(R.string.message_delete_failed));
            }
        });
        task.execute(entries);
    }

    public void renameItem(String currItem, String newName) {

        RenameTask task = new RenameTask(context, CloudClient.getClient(), new RenameTask.RenameCallback() {
            @Override
            public void onSuccess() {
                listener.reload(true);
            }

            @Override
            public void onError(Exception e) {
                ToastUtils.showToast(context,context.getString(R.string.message_rename_failed));
            }
        });
        // The task takes the current path first and the new name second, so the argument order
        // matters.
        task.execute(currItem,newName);
    }



    public String getLocalPath(FileMetadata downloadItem) {
        return FileUtils.getCloudFilePath(context,"DROPBOX",downloadItem.getId(),downloadItem.getName());
    }

    /**
     * The exception is dropped here, so the listener sees only an empty folder for the path.
     */
    private void onListFailed(String folder_id, Exception e) {
        listener.onDropboxFolderLoaded(folder_id,true,new ArrayList<Metadata>());
    }

    /**
     * Returns at once unless startLogin set accountPending. The flag is cleared before any work
     * starts, so a repeated call does not load the account twice. The task runs on the thread pool
     * so it is not queued behind serially executed AsyncTasks.
     */
    public void fetchAccount() {
        if (!accountPending) {
            return;
        }
        FileUtils.showProgressDialog(context, context.getString(R.string.lbl_please_wait));
        accountPending = false;
        saveAuthToken();
        new AccountTask(CloudClient.getClient(), new AccountTask.AccountCallback() {
            @Override
            public void onAccountLoaded(FullAccount account) {
                // The account is tagged "DROPBOX" and carries the display name and email.
                UserAccount userAccount = new UserAccount("DROPBOX",account.getName().getDisplayName(), account.getEmail());
                if (callback != null) {
                    callback.onLoginSuccess(userAccount);
                }
                FileUtils.hideProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                // On failure the login callback is not notified; only the dialog is hidden and the
                // error logged.
                FileUtils.hideProgressDialog();
                Logger.error(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void download(FileMetadata downloadItem, String action_when_done) {
        startDownload(downloadItem,action_when_done);
    }

    /**
     * Unlike Box records, Dropbox records also carry path_lower, size and rev for the transfer
     * service.
     */
    private void startDownload(FileMetadata downloadItem, String action_when_done) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }

        CloudFileDownload cloudFileDownload = new CloudFileDownload();
        cloudFileDownload.file_id = (downloadItem.getId());
        cloudFileDownload.file_name = (downloadItem.getName());
        cloudFileDownload.path_lower = (downloadItem.getPathLower());
        cloudFileDownload.fileSize = (downloadItem.getSize());
        cloudFileDownload.local_path = getLocalPath(downloadItem);
        cloudFileDownload.rev = (downloadItem.getRev());
        cloudFileDownload.type = "DROPBOX";
        cloudFileDownload.action_when_done =action_when_done;
        CloudTransferQueue.startDownloadService(context, cloudFileDownload);
    }

    public void downloadFiles(List<FileMetadata> list){
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        List<CloudFileDownload> arrayList = new ArrayList<>();

        for(FileMetadata item : list){
            CloudFileDownload cloudFileDownload = new CloudFileDownload();
            cloudFileDownload.file_id= item.getId();
            cloudFileDownload.file_name = item.getName();
            cloudFileDownload.path_lower = item.getPathLower();
            cloudFileDownload.fileSize =item.getSize();
            String root_path = AppSettings.getCloudDownloadPath(context);
            // Same single-slash join as a lone download, but into the download root rather than
            // the cache path from getLocalPath.
            cloudFileDownload.local_path = root_path.endsWith("/") ? root_path + item.getName() : root_path + "/" + item.getName();
            cloudFileDownload.rev = item.getRev();
            cloudFileDownload.type = "DROPBOX";
            cloudFileDownload.action_when_done = "";
            arrayList.add(cloudFileDownload);
        }

        // All records go into one wrapper record, so a single service start handles the batch.
        CloudFileDownload download = new CloudFileDownload();
        download.type = "DROPBOX";
        download.action_when_done = "";
        download.listFiles = arrayList;

        CloudTransferQueue.startDownloadService(context, download);
    }

    public void uploadFiles(String currPath,List<String> paths) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }

        CloudFileUpload cloudFileUpload = new CloudFileUpload();
        // The upload target is a remote folder path, not an id.
        cloudFileUpload.remote_folder_path = currPath;
        cloudFileUpload.paths = paths;
        cloudFileUpload.type = "DROPBOX";

        CloudTransferQueue.startUploadService(context, cloudFileUpload);
    }

}
