/*
 * Lists the subfolders of one Drive folder and turns them into FileInfo entries for a
 * CloudFileInfoCallback. onPreExecute sets loading and tells the listener a load has started.
 * doInBackground queries non-trashed children that have the folder MIME type. deliverFolders maps
 * each result to a FileCloudInfo marked as a directory and calls onFoldersLoaded. A query error is
 * stored and turned into a cancellation, so onCancelled reports it and calls onLoadCancelled.
 * Unlike DriveFileListTask, this task has no dialog or timeout.
 */
package com.obralix.filemanager.controller.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.activities.cloud.CloudFileInfoCallback;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveFolderListTask extends AsyncTask<String, Void, List<File>> {
    private Drive drive = null;
    private Exception error = null;

    private String parentId = "";
    private String pageToken = "";
    private com.google.api.services.drive.model.FileList lastResult;
    private CloudFileInfoCallback listener;
    private Context context;
    private volatile boolean loading = false;
    private volatile boolean active = true;

    public DriveFolderListTask(Context context, String parentId, GoogleAccountCredential credential, CloudFileInfoCallback listener){
        this.context = context;
        this.parentId = parentId;
        this.listener = listener;

        final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onPreExecute() {
        loading = true;
        // The listener is told before any network work, so it can show its own loading state.
        if(listener!=null) listener.onLoadStart(parentId);
    }

    @Override
    protected List<File> doInBackground(String... params) {
        try{
            // The execute arguments are ignored. The query always gets an empty page token and
            // reads one page of at most 1000 folders.
            pageToken = "";
            return queryFolders(pageToken);
        }catch(Exception e){
            error = e;
            Logger.debug("doInBackground: " + error);
            // Cancelling routes the stored error to onCancelled instead of onPostExecute.
            cancel(true);
            return null;
        }
    }

    private List<File> queryFolders(String pageToken) throws IOException {
        // The MIME filter limits results to folders, which is why every mapped entry below is
        // marked as a directory.
        FileList result = drive.files().list()
                .setSpaces("drive")
                .setFields("kind, nextPageToken, files(mimeType, id, kind, name, webViewLink, modifiedTime, thumbnailLink, parents)")
                .setQ(String.format("'%s' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'", parentId))
                .setPageSize(1000)
                .setPageToken(pageToken)
                .execute();

        this.lastResult = result;
        Logger.debug("List Query Size : " + result.getFiles().size());
        return result.getFiles();
    }

    @Override
    protected void onPostExecute(List<File> files) {
        deliverFolders(files);
    }

    protected void deliverFolders(List<File> files) {
        // loading is cleared even when the listener is null and the results are dropped.
        loading = false;
        String token = (lastResult!=null) ? lastResult.getNextPageToken() : null;
        if(files!=null){
            if(listener!=null){
                List<FileInfo> data = new ArrayList<>();
                for(File file: files){
                    FileCloudInfo fileInfo = new FileCloudInfo();
                    fileInfo.id = file.getId();
                    fileInfo.setName(file.getName());
                    fileInfo.isDirectory = true;
                    // The modification time is stored as DateTime.getValue(), milliseconds since
                    // the epoch.
                    fileInfo.modifyTime = file.getModifiedTime().getValue();
                    data.add(fileInfo);
                }
                listener.onFoldersLoaded(parentId, data);
            }

        }
    }

    @Override
    protected void onCancelled() {
        loading = false;

        if(error!=null){
            Logger.logException(error);
            if (error instanceof GooglePlayServicesAvailabilityIOException) {
                // Play Services availability errors are not reported here.
            } else if (error instanceof UserRecoverableAuthIOException) {
                if(context!=null){
                    FileUtils.showLoading(context, true, context.getString(R.string.lbl_authenticating));
                    // The recovery intent from the exception is started for a result with request
                    // code 1007, which requires context to be an Activity.
                    Intent intent = ((UserRecoverableAuthIOException) error).getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ((Activity)context).startActivityForResult(intent, 1007);
                }
            } else if(context!=null){
                // A null message is shown as an empty toast.
                ToastUtils.show(context, (error.getMessage()==null) ? "":error.getMessage());
            }

        }

        // The listener gets the fixed reason "Cancel" for every cancellation, whether or not an
        // error was stored.
        if(listener!=null) listener.onLoadCancelled(parentId, "Cancel");
    }
}
