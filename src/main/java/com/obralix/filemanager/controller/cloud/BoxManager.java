/*
 * Wraps the Box SDK for the file manager. It holds one Box session, builds the folder and file API
 * objects from it, and hands each file operation to a background task that reports to the shared
 * entries listener. Login and logout results come back through the AuthListener callbacks. These
 * are forwarded to the login or logout callback on the UI thread, so the context must be an
 * Activity. Folder listings can come from the cache on first load. Downloads and uploads are only
 * described as transfer records here and passed to CloudTransferQueue.
 */
package com.obralix.filemanager.controller.cloud;

import android.app.Activity;
import android.content.Context;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.controller.box.BoxCopyTask;
import com.obralix.filemanager.controller.box.BoxCreateFolderTask;
import com.obralix.filemanager.controller.box.BoxDeleteTask;
import com.obralix.filemanager.controller.box.BoxFileInfoTask;
import com.obralix.filemanager.controller.box.BoxListFolderTask;
import com.obralix.filemanager.controller.box.BoxMoveTask;
import com.obralix.filemanager.controller.box.BoxRenameTask;
import com.obralix.filemanager.controller.CloudController;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.cache.Cache;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;
import com.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BoxManager implements BoxAuthentication.AuthListener{

    /**
     * Replaced with a fresh session by authenticate and logout, or created by initApis if still
     * null; the API objects are bound to whichever session existed when initApis first built them.
     */
    private BoxSession session      = null;
    private BoxSession pendingSession      = null;
    private BoxApiFolder folderApi ;
    private BoxApiFile fileApi ;
    private String userName;
    private String userLogin;
    private Context context;
    /**
     * Keyed by Box folder id; loadFolder reads from it but nothing here writes to it.
     */
    private Cache fileCache;
    /**
     * Holds only the most recent listing task, so cancelLoading can stop only that one.
     */
    private BoxListFolderTask listTask;
    private CloudCallback loginCallback;
    private CloudEntriesListener cloudListener;
    /**
     * Set by logout and read later by onLoggedOut, which runs after the SDK finishes signing out.
     */
    private CloudController.ActionCallback logoutListener;

    public BoxManager(Context context, CloudCallback loginCallback, CloudEntriesListener cloudListener, Cache fileCache) {
        this.context = context;
        this.loginCallback = loginCallback;
        this.cloudListener = cloudListener;
        this.fileCache = fileCache;
        // configure runs before any session exists, so the static BoxConfig values are in place
        // when authenticate or initApis build one.
        configure();
    }

    /**
     * BoxConfig fields are static, so these values apply process-wide to every Box session, not
     * just this manager's.
     */
    private void configure(){
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    }

    /**
     * Starts the SDK login flow; the outcome arrives asynchronously in onAuthCreated or
     * onAuthFailure because this object is registered as the session's listener.
     */
    public void authenticate() {
        session = new BoxSession(context);
        session.setSessionAuthListener(this);
        session.authenticate(context);
    }

    public void logout(CloudController.ActionCallback listener) {
        try {
            logoutListener  = listener;
            session = new BoxSession(context);
            session.setSessionAuthListener(this);
            // With no stored user id the SDK logout is skipped, so onLoggedOut never fires and
            // logoutListener is not called on that path.
            if ( session.getUserId() != null && !session.getUserId().isEmpty() ){
                Logger.log("start action Logout");
                session.logout();
            }
        } catch (Exception e) {
            // Any exception while building or logging out the session only hides the progress
            // dialog and is logged; the listener gets no failure call here.
            FileUtils.hideProgressDialog();
            Logger.error(e);
        }
    }

    /**
     * Returns true when entries were served from cache or a network task was started, and false
     * only when there is no network. On first load a cached folder is delivered synchronously with
     * no network check.
     */
    public boolean loadFolder(String folderId, boolean isFirstLoad) {
        if(isFirstLoad && fileCache.contains(folderId)){
            cloudListener.onBoxFolderLoaded(folderId,isFirstLoad,fileCache.load(folderId));
            return true;
        }

        if(!FileUtils.isNetworkAvailable(context)){
            ToastUtils.showToast(context,context.getString(R.string.txt_network_not_found));
            return false;
        }
        initApis();
        // Only the most recent listing task is kept, so cancelLoading can stop only that one.
        listTask = new BoxListFolderTask(context,folderId, folderApi,cloudListener);
        listTask.execute();
        return true;
    }

    /**
     * Creates each object only when it is still null, so repeated calls reuse the same session and
     * API instances.
     */
    private void initApis() {
        if (session == null)
            session = new BoxSession(context);
        if(folderApi == null)
            folderApi = new BoxApiFolder(session);
        if(fileApi == null)
            fileApi = new BoxApiFile(session);
    }

    public void fetchFileInfo(String id,CloudFileInfoCallback callback){
        initApis();
        // File details are fetched with the folder API object; the callback receives the result
        // instead of the entries listener.
        new BoxFileInfoTask(context,id, folderApi,callback).execute();
    }

    public void createFolder(String currFolderId,String name) {
        initApis();
        BoxCreateFolderTask task = new BoxCreateFolderTask(context,currFolderId,folderApi,cloudListener);
        task.execute(name);
    }

    public void deleteItems(List<BoxItem> selectedEntries) {
        initApis();
        BoxDeleteTask task = new BoxDeleteTask(context,folderApi,fileApi,selectedEntries,cloudListener);
        task.execute();
    }

    public void copyItems(String currFolderId,List<BoxItem> selectedEntries){
        initApis();
        BoxCopyTask task = new BoxCopyTask(context,currFolderId,selectedEntries,folderApi,fileApi,cloudListener);
        task.execute();
    }

    public void moveItems(String currFolderId,List<BoxItem> selectedEntries){
        initApis();
        BoxMoveTask task = new BoxMoveTask(context,currFolderId,selectedEntries,folderApi,fileApi,cloudListener);
        task.execute();
    }

    public void renameItem(BoxItem entry, String newName) {
        initApis();
        BoxRenameTask task = new BoxRenameTask(context,entry,folderApi,fileApi,cloudListener);
        task.execute(newName);
    }

    /**
     * Only the task stored by the last loadFolder call can be cancelled; tasks for other
     * operations keep running.
     */
    public void cancelLoading(){
        if(listTask != null && listTask.isRunning()){
            listTask.cancel(true);
        }
    }

    /**
     * Token refreshes need no action here, so the callback is left empty.
     */
    @Override
    public void onRefreshed(final BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {

    }

    @Override
    public void onAuthCreated(final BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                userName = boxAuthenticationInfo.getUser().getName();
                userLogin = boxAuthenticationInfo.getUser().getLogin();
                UserAccount account = new UserAccount("BOX",userName, userLogin);
                if (loginCallback != null) {
                    loginCallback.onLoginSuccess(account);
                }
            }
        });
    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback != null) {
                    loginCallback.onLoginFailed();
                }
            }
        });
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, final Exception e) {
        // A non-null exception means logout failed; either way the progress dialog is hidden
        // first.
        Logger.log("");
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                FileUtils.hideProgressDialog();
                if (logoutListener != null) {
                    if (e != null) {
                        logoutListener.onFailure();
                    } else {
                        logoutListener.onSuccess();
                    }
                }
            }
        });
    }


    /**
     * The cache location is built from the provider tag, the Box file id and the file name.
     */
    public String getLocalPath(BoxFile downloadItem) {
        return FileUtils.getCloudFilePath(context, "BOX", downloadItem.getId(), downloadItem.getName());
    }

    public void download(BoxFile downloadItem, String action_when_done) {
        startDownload(downloadItem,action_when_done);
    }


    /**
     * Builds one download record for a single file and starts the transfer service; with no
     * network it only shows a message.
     */
    private void startDownload(BoxFile downloadItem, String action_when_done) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }

        CloudFileDownload cloudFileDownload = new CloudFileDownload();
        cloudFileDownload.file_id = downloadItem.getId();
        cloudFileDownload.file_name = downloadItem.getName();
        cloudFileDownload.type = "BOX";
        cloudFileDownload.local_path = getLocalPath(downloadItem);
        cloudFileDownload.action_when_done = action_when_done;
        CloudTransferQueue.startDownloadService(context, cloudFileDownload);
    }


    public void downloadFiles(List<BoxFile> fileList){
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        List<CloudFileDownload> arrayList = new ArrayList<>();

        for(BoxFile item : fileList){
            CloudFileDownload cloudFileDownload = new CloudFileDownload();
            cloudFileDownload.file_id =item.getId();
            cloudFileDownload.file_name = item.getName();
            cloudFileDownload.type = "BOX";
            String root_path = AppSettings.getCloudDownloadPath(context);
            // Joins root and name with exactly one slash, e.g. root "/sdcard/Box" or
            // "/sdcard/Box/" with name "a.txt" both give "/sdcard/Box/a.txt".
            cloudFileDownload.local_path = root_path.endsWith("/") ? root_path + item.getName() : root_path + "/" + item.getName();
            cloudFileDownload.action_when_done = "";
            arrayList.add(cloudFileDownload);
        }

        // The batch is wrapped in one record that has only type, action and list set, so the
        // transfer service is started once for all files.
        CloudFileDownload download = new CloudFileDownload();
        download.type = "BOX";
        download.action_when_done = "";
        download.listFiles = arrayList;

        CloudTransferQueue.startDownloadService(context, download);
    }

    public void uploadFiles(String folderId,List<String> paths) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        CloudFileUpload cloudFileUpload = new CloudFileUpload();
        // Box uploads name their target by folder id, unlike Dropbox, which uses a folder path.
        cloudFileUpload.folder_id = folderId;
        cloudFileUpload.paths = paths;
        cloudFileUpload.type = "BOX";
        CloudTransferQueue.startUploadService(context, cloudFileUpload);

    }

    /**
     * Returns false and shows a toast when offline; it does not start any work itself.
     */
    public boolean checkNetwork() {
        if (!FileUtils.isNetworkAvailable(context)) {
            ToastUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            return false;
        }
        return true;
    }
}
