/*
 * Loads one page of the non-trashed children of a Drive folder and hands the list to a
 * DriveTaskCallback, with an optional progress dialog and a timeout guard. onPreExecute shows the
 * dialog if wanted, sets loading and schedules timeoutGuard. doInBackground takes a page token
 * from the first argument and runs the query. On success, deliverFiles cancels the guard, hides
 * the dialog and passes the files with a false flag. A query error is stored and turned into a
 * cancellation, so onCancelled reports it and passes an empty list with a true flag.
 */
package com.obralix.filemanager.controller.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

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
import com.obralix.filemanager.activities.cloud.DriveTaskCallback;
import com.obralix.filemanager.delayedtask.DelayedTask;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DriveFileListTask extends AsyncTask<String, Void, List<File>> {
    private Drive drive = null;
    private Exception error = null;

    private String folderId = "";
    /**
     * Holds the token of the page requested by this run, taken from the first execute argument.
     */
    private String pageToken = "";
    /**
     * The full response from the last query, kept so its next-page token can be read after
     * delivery.
     */
    private com.google.api.services.drive.model.FileList lastResult;
    private Context context;
    private DriveTaskCallback callback;
    private ProgressDialog loadingDialog;

    /**
     * True from onPreExecute until deliverFiles or onCancelled. The guard reads it to tell a
     * finished run from one still waiting.
     */
    private volatile boolean loading = false;
    private volatile boolean showDialog = true;
    /**
     * When the guard's Runnable runs, it cancels the task only if loading is still true. A guard
     * firing after delivery does nothing, and a timeout ends in onCancelled with error still null.
     */
    private DelayedTask timeoutGuard = new DelayedTask(new Runnable() {
        @Override
        public void run() {
            if(loading){
                cancel(true);
            }
        }
    });

    protected DriveFileListTask(Context context, String folderId, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.folderId = folderId;
        this.callback = callback;

        final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    public boolean isLoading(){
        return loading;
    }

    /**
     * Read only in onPreExecute, so it affects a run only when set before execute.
     */
    public void setShowDialog(boolean value){
        this.showDialog = value;
    }

    @Override
    protected void onPreExecute() {
        Logger.log("");
        if(showDialog) displayProgress();

        // loading is set before the guard is scheduled, so a guard that fires sees this run as
        // still loading.
        loading = true;
        error = null;

        timeoutGuard.schedule();
    }


    @Override
    protected List<File> doInBackground(String... params) {
        try{
            // Precondition: at least one execute argument, the page token, which is passed
            // straight to the query.
            pageToken = params[0];
            return queryFiles(pageToken);
        }catch(Exception e){
            error = e;
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and that is
            // where the stored error is reported.
            cancel(true);
            return null;
        }
    }

    private List<File> queryFiles(String pageToken) throws IOException {
        Logger.log("");
        // Requests non-trashed children of folderId, up to 1000 per page, including size among the
        // fields.
        FileList result = drive.files().list()
                .setSpaces("drive")
                .setFields("kind, nextPageToken, files(mimeType, id, kind, name, size, webViewLink, modifiedTime, thumbnailLink, parents)")
                .setQ(String.format("'%s' in parents and trashed=false", folderId))
                .setPageSize(1000)
                .setPageToken(pageToken)
                .execute();

        this.lastResult = result;
        return result.getFiles();
    }



    @Override
    protected void onPostExecute(List<File> files) {
        deliverFiles(files);
    }

    protected void deliverFiles(List<File> files) {
        Logger.log("");
        // The guard is cancelled first so it cannot cancel a task that has already delivered.
        timeoutGuard.cancel();
        dismissProgress();

        loading = false;
        String token = (lastResult!=null) ? lastResult.getNextPageToken() : null;

        // An empty list still passes these checks and is delivered with the false flag.
        if(files!=null && callback!=null && error==null){
            Logger.log("");
            callback.onFilesLoaded(folderId, false, files);
        }
    }




    @Override
    protected void onCancelled() {
        Logger.log("");
        loading = false;

        dismissProgress();

        if(error!=null){
            Logger.logException(error);
            // The recovery intent comes from the exception. FLAG_ACTIVITY_CLEAR_TASK is added, and
            // the intent is started for a result with request code 1007, which requires context to
            // be an Activity.
            if (error instanceof GooglePlayServicesAvailabilityIOException) {
                // Play Services availability errors are not reported here.
            } else if (error instanceof UserRecoverableAuthIOException) {
                if(context!=null){
                    FileUtils.showLoading(context, true, context.getString(R.string.lbl_authenticating));
                    Intent intent = ((UserRecoverableAuthIOException) error).getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ((Activity)context).startActivityForResult(intent, 1007);
                }
            } else if(context!=null){
                // A null message is shown as an empty toast.
                ToastUtils.show(context, (error.getMessage()==null) ? "":error.getMessage());
            }

        }

        // Whenever a callback is set, it gets an empty list with the true flag, including for a
        // timeout with no stored error.
        if(callback!=null){
            Logger.log("");
            callback.onFilesLoaded(folderId, true, new ArrayList<File>());
        }
    }

    // Dismisses the loading dialog if it is showing.
    public void dismissProgress(){
        Logger.log("");
        try{
            if(loadingDialog!=null){
                if(loadingDialog.isShowing()) loadingDialog.dismiss();
                // The field is cleared, so a second call does nothing.
                loadingDialog = null;
            }

        }catch(Exception e){
            Logger.logException(e);
        }

    }

    /**
     * Failures while building or showing the dialog are only logged, so loading continues without
     * it.
     */
    private void displayProgress() {
        try {
            Logger.log("");
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(context.getString(R.string.lbl_loading_data));
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        } catch (Exception e) {
            Logger.debug("Error : " + Log.getStackTraceString(e));
        }

    }

}
