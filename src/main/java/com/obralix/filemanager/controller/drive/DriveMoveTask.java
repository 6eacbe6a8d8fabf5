/*
 * Moves a list of Drive files into one target folder in the background behind a progress dialog,
 * counting successes and failures. Each move is a metadata update that adds parentId and removes
 * the file's first listed parent. A failure on one file is logged and counted, and the loop moves
 * on to the next. finishMove dismisses the dialog, shows a summary from StatusTextHelper built
 * from both counters, and notifies the callback.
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
import com.obralix.filemanager.util.StatusTextHelper;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

public class DriveMoveTask extends AsyncTask<String, Void, Void> {
    private Drive drive = null;
    private String parentId;
    /**
     * Each File must carry its id and a parents list, since both are read when moving.
     */
    private List<File> files;

    private Context context;
    private DriveTaskCallback callback;
    private ProgressDialog progressDialog;

    private int movedCount;
    private int failedCount;

    private volatile boolean running = true;

    public DriveMoveTask(Context context, String parentId, List<File> files, GoogleAccountCredential credential, DriveTaskCallback callback){
        this.context = context;
        this.callback = callback;
        this.parentId = parentId;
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

        // Counters are reset on the UI thread before the background loop starts.
        movedCount = 0;
        failedCount = 0;

        // Errors while creating or showing the dialog are ignored, and the move still runs.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.message_moving));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception ex) {}

    }

    @Override
    protected Void doInBackground(String... params) {
        return moveFiles(params);
    }

    /**
     * The params are ignored. Example: of three files where the second has an empty parents list,
     * two move and one fails, giving movedCount 2 and failedCount 1.
     */
    protected Void moveFiles(String... params) {

        for(File file: files){
            try{
                // The empty body changes no metadata; the parent change travels in the add and
                // remove parameters.
                File newFile = new File();
                // Only the first parent is removed, so a file with several parents stays in the
                // others too. An empty list throws inside the try and counts as a failure.
                drive.files().update(file.getId(), newFile)
                        .setAddParents(parentId)
                        .setRemoveParents(file.getParents().get(0))
                        .execute();

                movedCount++;
            }catch(Exception e){
                failedCount++;
                Logger.logException(e);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        finishMove(result);
    }

    /**
     * Runs on the UI thread. The callback gets true whatever the counts.
     */
    protected void finishMove(Void output) {
        super.onPostExecute(output);
        progressDialog.dismiss();

        ToastUtils.show(context, StatusTextHelper.getMoveResultMessage(context, movedCount, failedCount));
        callback.onTaskFinished(true);
    }

}
