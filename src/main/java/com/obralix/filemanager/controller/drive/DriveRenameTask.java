/*
 * Renames one Drive item to a name fixed at construction, in the background behind a progress
 * dialog, then shows a success or failure toast. renameFile sends an update whose body sets only
 * the name, and stores any exception in error. finishRename, on the UI thread, dismisses the
 * dialog, picks the toast from error and notifies the callback.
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

public class DriveRenameTask extends AsyncTask<String, Void, Void> {
    private Drive drive = null;
    /**
     * Both values come from the constructor and are read only by renameFile.
     */
    private String fileId, newName;

    private Exception error;
    private Context context;
    private DriveTaskCallback callback;
    private ProgressDialog progressDialog;

    private volatile boolean running = true;


    public DriveRenameTask(Context context, String fileId, String newName, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.fileId = fileId;
        this.newName = newName;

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
        // Cleared before the run so only this rename's exception can select the failure toast.
        error = null;

        // Errors while creating or showing the dialog are ignored, and the rename still runs.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.message_processing));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception ex) {}


    }

    @Override
    protected Void doInBackground(String... params) {
        // The params are passed along, but renameFile uses only the constructor values.
        renameFile(params);
        return null;
    }

    protected Void renameFile(String... params) {
        try{
            File file = new File();
            // The body sets only the name, so the update leaves the item's other metadata as it
            // is.
            file.setName(newName);
            File newFile = drive.files().update(fileId, file).execute();
            // The returned item's id is logged only for debugging; nothing else reads the
            // response.
            Logger.debug("Folder ID: " + newFile.getId());
        }catch(Exception e){
            error = e;
            Logger.logException(e);
        }
        return null;
    }



    @Override
    protected void onPostExecute(Void result) {
        finishRename(result);
    }

    protected void finishRename(Void output) {
        super.onPostExecute(output);
        progressDialog.dismiss();

        if(error==null){
            ToastUtils.show(context, context.getString(R.string.message_rename_success));
        }else{
            ToastUtils.show(context, context.getString(R.string.message_rename_failed));
        }
        // The callback gets true on both success and failure; only the toast shows which happened.
        callback.onTaskFinished(true);

    }
}
