/*
 * Creates one Drive folder under a parent fixed at construction, named by the first execute
 * argument, then toasts success or failure. createFolder runs in the background and stores any
 * exception in error. finishCreate, on the UI thread, picks the message from whether error is
 * still null and then notifies the callback.
 */
package com.obralix.filemanager.controller.drive;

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

import java.util.Arrays;

public class DriveCreateFolderTask extends AsyncTask<String, Void, Void> {
    private Drive drive = null;
    private String parentId = "";
    private String folderName = "";

    private Exception error;
    private Context context;
    private DriveTaskCallback callback;
    private volatile boolean running = true;

    public DriveCreateFolderTask(Context context, String parentId, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.parentId = parentId;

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
        // error starts each run as null; only the catch in createFolder sets it, and finishCreate
        // reads it.
        error = null;

    }

    @Override
    protected Void doInBackground(String... params) {
        createFolder(params);
        return null;
    }

    protected Void createFolder(String... params) {
        // Precondition: execute must get at least one argument. This index sits outside the try,
        // so a missing name is never stored as error.
        folderName = params[0];
        File body = new File();
        body.setName(folderName);
        // This MIME type is what makes Drive create a folder instead of an empty file.
        body.setMimeType("application/vnd.google-apps.folder");
        body.setParents(Arrays.asList(parentId));

        try{
            // Only the id field is requested, and it is used just for the debug log.
            File folder = drive.files().create(body).setFields("id").execute();
            Logger.debug("Folder ID: " + folder.getId());
        }catch(Exception e){
            error = e;
            Logger.logException(e);
        }
        return null;
    }



    @Override
    protected void onPostExecute(Void result) {
        finishCreate(result);
    }

    protected void finishCreate(Void output) {
        super.onPostExecute(output);
        if(error==null){
            ToastUtils.show(context, context.getString(R.string.lbl_create_folder_success));
        }else{
            ToastUtils.show(context, context.getString(R.string.message_create_folder_failed));
        }
        // onTaskFinished receives true on both success and failure.
        callback.onTaskFinished(true);

    }
}
