/*
 * Signs a Google account in and out and starts the Drive operations: listing, folder picking,
 * create, rename, delete, copy, move, download and upload. One GoogleAccountCredential, built in
 * the constructor with the Drive scopes and exponential back-off, is shared by the tasks, and its
 * selected account is restored from and saved to Prefs "GOOGLE_ACCOUNT_NAME". Login runs
 * startLogin, then handleAuthResult with the chooser's result, which confirms the account against
 * the Drive API before reporting to the CloudCallback; the file tasks report to the CloudListener.
 */
package com.obralix.filemanager.controller.manager;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;
import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.activities.cloud.CloudListener;
import com.obralix.filemanager.cache.Cache;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.drive.DriveCopyTask;
import com.obralix.filemanager.controller.drive.DriveCreateFolderTask;
import com.obralix.filemanager.controller.drive.DriveDeleteTask;
import com.obralix.filemanager.controller.drive.DriveFileListTask;
import com.obralix.filemanager.controller.drive.DriveFolderListTask;
import com.obralix.filemanager.controller.drive.DriveMoveTask;
import com.obralix.filemanager.controller.drive.DriveRenameTask;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalAccountCredential;
import com.utils.Logger;
import com.utility.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Drive counterpart of the Dropbox and Box managers. The signed-in account name is kept in
 * Prefs "GOOGLE_ACCOUNT_NAME"; listings and task results go to the CloudListener.
 */
public class GoogleDriveManager {
    /**
     * Request code for the account chooser started in startLogin.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1006;

    private Context context;
    private CloudCallback callback;
    private CloudListener listener;
    private GoogleAccountCredential credential;

    public GoogleDriveManager(Context context, CloudCallback callback, CloudListener listener, Cache fileCache) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
        // The back-off makes the credential retry token fetches that fail, waiting longer each
        // time.
        credential = LocalAccountCredential.usingOAuth2(context, Arrays.asList(GoogleDriveConfig.SCOPES))
                .setBackOff(new ExponentialBackOff());
        // Restores the stored account so a previous login carries over to this instance.
        credential.setSelectedAccountName(Prefs.getString(context, "GOOGLE_ACCOUNT_NAME", ""));
    }

    public boolean isReady() {
        // Ready means the credential holds an account; logout sets it to null.
        return credential.getSelectedAccountName() != null;
    }

    /**
     * The account picker needs GET_ACCOUNTS; without it the permission is asked for (1010) and
     * onPermissionGranted picks up from there.
     */
    public void startLogin() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // context must be an Activity, since both the permission request and the chooser are
            // started from it.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.GET_ACCOUNTS}, 1010);
            return;
        }
        ((Activity) context).startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    public void onPermissionGranted() {
        // The check is repeated so a denied request does not loop back into another permission
        // prompt.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            startLogin();
        }
    }

    /**
     * The picked account is stored, then the Drive user's name and e-mail are fetched for the
     * account list.
     */
    public void handleAuthResult(Intent data) {
        String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        credential.setSelectedAccountName(accountName);
        // The credential is checked rather than the extra, so a missing result (null data) and a
        // name the credential does not keep both end as a failed login.
        if (credential.getSelectedAccountName() == null) {
            if (callback != null) callback.onLoginFailed();
            return;
        }
        // The name is stored only after the credential accepted it.
        Prefs.put(context, "GOOGLE_ACCOUNT_NAME", accountName);

        new AsyncTask<Void, Void, User>() {
            @Override
            protected User doInBackground(Void... params) {
                try {
                    // setFields("user") asks the about endpoint for the user object only; any
                    // exception here becomes a null user and so a failed login.
                    return buildDrive().about().get().setFields("user").execute().getUser();
                } catch (Exception e) {
                    Logger.logException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(User user) {
                // Without a callback the result is dropped, though the account stays stored.
                if (callback == null) return;
                if (user == null) {
                    callback.onLoginFailed();
                } else {
                    callback.onLoginSuccess(new UserAccount("GOOGLE_DRIVE", user.getDisplayName(), user.getEmailAddress()));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signs out: the stored account is forgotten.
     */
    public void logout() {
        Prefs.put(context, "GOOGLE_ACCOUNT_NAME", "");
        // Clearing the live credential as well makes isReady false at once.
        credential.setSelectedAccountName(null);
    }

    private Drive buildDrive() {
        // A new Drive client is built per call, with the server address from GoogleDriveConfig and
        // the shared credential.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    public boolean loadFolder(String folderId, boolean showDialog) {
        // Without a network nothing starts, and false tells the caller no listing is coming.
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showToast(context, context.getString(R.string.txt_network_not_found));
            return false;
        }
        DriveFileListTask listTask = new DriveFileListTask(context, folderId, credential, listener) {
        };
        listTask.setShowDialog(showDialog);
        listTask.execute("");
        return true;
    }

    public void fetchFileInfo(String parentId, CloudFileInfoCallback infoCallback) {
        // Folder-picker listing: results go to the given callback, not to the shared listener.
        new DriveFolderListTask(context, parentId, credential, infoCallback).execute();
    }

    public void createFolder(String parentId, String name) {
        new DriveCreateFolderTask(context, parentId, credential, listener).execute(name);
    }

    public void renameItem(String fileId, String newName) {
        new DriveRenameTask(context, fileId, newName, credential, listener).execute();
    }

    public void deleteItems(List<File> files) {
        new DriveDeleteTask(context, files, credential, listener).execute();
    }

    public void copyItems(String parentId, List<String> fileIds) {
        new DriveCopyTask(context, parentId, fileIds, credential, listener).execute();
    }

    public void moveItems(String parentId, List<File> files) {
        new DriveMoveTask(context, parentId, files, credential, listener).execute();
    }

    public String getLocalPath(File file) {
        // The local copy path is derived from both the Drive id and the file name.
        return FileUtils.getCloudFilePath(context, "GOOGLE_DRIVE", file.getId(), file.getName());
    }

    public void download(File file, String action_when_done) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        CloudFileDownload download = toDownload(file);
        download.local_path = getLocalPath(file);
        download.action_when_done = action_when_done;
        CloudTransferQueue.startDownloadService(context, download);
    }

    /**
     * A batch lands in the download folder under the files' own names.
     */
    public void downloadFiles(List<File> files) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        List<CloudFileDownload> list = new ArrayList<>();
        String root = AppSettings.getCloudDownloadPath(context);
        for (File file : files) {
            CloudFileDownload item = toDownload(file);
            // Joins with exactly one slash, e.g. root "/sdcard/Download" and "a.pdf" give
            // "/sdcard/Download/a.pdf", as does root "/sdcard/Download/".
            item.local_path = root.endsWith("/") ? root + file.getName() : root + "/" + file.getName();
            item.action_when_done = "";
            list.add(item);
        }
        // The batch wrapper carries only the type and the item list; each item holds its own id,
        // name, mime type and local path, and none has an action when done.
        CloudFileDownload download = new CloudFileDownload();
        download.type = "GOOGLE_DRIVE";
        download.action_when_done = "";
        download.listFiles = list;
        CloudTransferQueue.startDownloadService(context, download);
    }

    private CloudFileDownload toDownload(File file) {
        CloudFileDownload download = new CloudFileDownload();
        download.type = "GOOGLE_DRIVE";
        download.file_id = file.getId();
        download.file_name = file.getName();
        download.mime_type = file.getMimeType();
        return download;
    }

    public void uploadFiles(String folderId, List<String> paths) {
        if (!FileUtils.isNetworkAvailable(context)) {
            FileUtils.showMessage(context, context.getString(R.string.txt_network_not_found));
            return;
        }
        CloudFileUpload upload = new CloudFileUpload();
        upload.type = "GOOGLE_DRIVE";
        upload.folder_id = folderId;
        // All paths go to the given folder as one upload job started through CloudTransferQueue.
        upload.paths = paths;
        CloudTransferQueue.startUploadService(context, upload);
    }
}
