/*
 * Deletes a list of Drive files by id on a background thread behind a progress dialog, then shows
 * a single success or failure toast. deleteFiles walks the list inside one try, so the first
 * failing delete ends the loop, later files are not attempted, and its exception is kept in error.
 * finishDelete reads error on the UI thread to pick the toast, dismisses the dialog and notifies
 * the callback.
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
import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.activities.cloud.DriveTaskCallback;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

public class DriveDeleteTask extends AsyncTask<String, Void, Void> {
    private Drive drive = null;
    /**
     * Only each File's id is read when deleting.
     */
    private List<File> files;

    private Exception error;
    private Context context;
    private DriveTaskCallback callback;
    private ProgressDialog progressDialog;

    private volatile boolean running = true;

    public DriveDeleteTask(Context context, List<File> files, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.files = files;

        final HttpTransport transport = AndroidHttp.newCompatibleTransport();
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

        drive = new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(GoogleDriveConfig.getRootUrl(context))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Cleared before the run so only an exception from this deleteFiles call selects the
        // failure toast.
        error = null;

        // Errors while creating or showing the dialog are ignored, so deletion still runs.
        try {
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage(context.getString(R.string.message_file_deleting));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception ex) {}


    }

    @Override
    protected Void doInBackground(String... params) {
        deleteFiles(params);
        return null;
    }

    protected Void deleteFiles(String... params) {
        try{
            for(File file: files){
                // Files deleted before a failure stay deleted. The toast then reports failure for
                // the whole batch.
                drive.files().delete(file.getId()).execute();
            }
        }catch(Exception e){
            error = e;
            Logger.logException(e);
        }

        return null;
    }



    @Override
    protected void onPostExecute(Void result) {
        finishDelete(result);
    }

    /**
     * Runs on the UI thread. The callback gets true whether or not a delete failed.
     */
    protected void finishDelete(Void output) {
        super.onPostExecute(output);
        if(error==null){
            ToastUtils.show(context, context.getString(R.string.txt_delete_success));
        }else{
            ToastUtils.show(context, context.getString(R.string.message_delete_failed));
        }
        progressDialog.dismiss();
        callback.onTaskFinished(true);
    }
}
