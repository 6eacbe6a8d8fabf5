/*
 * Copies a list of Drive items into one target folder on a background thread, with a progress
 * dialog shown meanwhile and a count summary toasted at the end. onPreExecute resets the two
 * counters and shows the dialog. doInBackground hands each id to copyFile, which falls back to
 * copyFolder for folders; copyFolder in turn calls copyFile and itself, so copiedCount and
 * failedCount are shared across the whole walk. onPostExecute builds the message from both
 * counters, dismisses the dialog and notifies the callback.
 */
package com.obralix.filemanager.controller.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.activities.cloud.DriveTaskCallback;
import com.obralix.filemanager.util.StatusTextHelper;
import com.obralix.filemanagerpro.v2.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DriveCopyTask extends AsyncTask<String, Void, Void> {
    private Drive drive = null;
    /**
     * Ids of the top-level items to copy, walked in list order by copyFiles.
     */
    private List<String> fileIds;
    private String parentId;
    /**
     * Counts each file copied at any depth plus each top-level folder whose copyFolder returned
     * true; nested folders add nothing here.
     */
    private int copiedCount;
    /**
     * Counts failed file copies at any depth, non-folder items whose copy threw, and each folder
     * whose creation or listing threw.
     */
    private int failedCount;
    private Context context;
    private DriveTaskCallback callback;
    private ProgressDialog progressDialog;

    private volatile boolean running = true;


    public DriveCopyTask(Context context, String parentId, List<String> fileIds, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.parentId = parentId;
        this.fileIds = fileIds;

        final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        // Each task builds its own Drive client from the credential, with the root URL from
        // GoogleDriveConfig and the app_name string as application name.
        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Counters are reset on the UI thread before doInBackground starts, so the toast reflects
        // only this run.
        copiedCount = 0;
        failedCount = 0;
        // Any exception while creating or showing the dialog is ignored, and the copy still runs.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.txt_copying));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception ex) {}


    }

    @Override
    protected Void doInBackground(String... params) {
        copyFiles(params);
        return null;
    }

    /**
     * The params are ignored, because the ids and target come from the constructor. An error on
     * one id does not stop the loop, because copyFile catches everything itself.
     */
    protected Void copyFiles(String... params) {
        for(String fileId: fileIds){
            copyFile(fileId, parentId);
        }

        return null;
    }

    private void copyFile(String fileId, String parentId){
        File body = new File();
        // The body sets only the parent, so the copy request specifies just the new location.
        body.setParents(Collections.singletonList(parentId));

        // Every id is first tried as a plain file copy. When that call throws, the id is fetched
        // and, when it is a folder, recreated as a folder instead; any other item counts as failed.
        try{
            drive.files().copy(fileId, body).execute();
            copiedCount++;
        }catch(Exception e){
            //Try copy folder
            try{
                File folder = drive.files().get(fileId).execute();
                // For a non-folder, the original copy error is rethrown into the inner catch,
                // where it counts as one failure.
                if (!folder.getMimeType().contains("google-apps.folder")) throw e;
                // A false result adds nothing, because copyFolder already counted its failure.
                // Example: a folder with two files copies both (copiedCount 2), returns true and
                // reaches 3.
                if (copyFolder(folder, parentId))
                    copiedCount++;
            }catch(Exception ex){
                failedCount++;
                Logger.logException(ex);
            }

            // The first copy error is logged on every fallback path, including when the folder
            // copy then succeeds.
            Logger.logException(e);
        }
    }

    /**
     * Creates a folder with the same name under parentId, then walks its direct children.
     * Subfolders recurse and every other child goes through copyFile. Only one listing page of at
     * most 1000 children is read. An error is logged and counted as failed, and false tells the
     * caller not to count the folder as copied.
     */
    private boolean copyFolder(File fileInfo, String parentId){
        try{
            File body = new File();
            body.setName(fileInfo.getName());
            body.setMimeType("application/vnd.google-apps.folder");
            body.setParents(Arrays.asList(parentId));

            // Only the id is requested, since it becomes the parent for every child copied below.
            File folder = drive.files().create(body).setFields("id").execute();

            FileList result = drive.files().list()
                    .setSpaces("drive")
                    .setFields("kind, nextPageToken, files(mimeType, id, kind, name, webViewLink, modifiedTime, thumbnailLink, parents)")
                    .setQ(String.format("'%s' in parents and trashed=false", fileInfo.getId()))
                    .setPageSize(1000)
                    .execute();

            List<File> subFiles = result.getFiles();
            for(File file: subFiles){
                if(file.getMimeType().contains("google-apps.folder")){
                    // The recursive result is ignored, so a nested folder can raise failedCount
                    // but never copiedCount.
                    copyFolder(file, folder.getId());
                }else{
                    copyFile(file.getId(), folder.getId());
                }
            }
            return true;
        }catch(Exception e){
            failedCount++;
            Logger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        finishCopy(result);
    }

    /**
     * Runs on the UI thread. The callback gets true whatever the counts, so the outcome is only
     * visible in the toast.
     */
    protected void finishCopy(Void output) {
        super.onPostExecute(output);
        ToastUtils.show(context, StatusTextHelper.getCopyResultMessage(context, copiedCount, failedCount));
        progressDialog.dismiss();
        callback.onTaskFinished(true);
    }

}
