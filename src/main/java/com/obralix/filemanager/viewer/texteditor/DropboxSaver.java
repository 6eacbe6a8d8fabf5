/*
 * Saves a local file to Dropbox for the text editor. Constructing DropboxSaver gets a shared
 * DbxClientV2, and the caller hands that client and the activity to a DropboxUploadTask. The task
 * shows a blocking progress dialog, uploads on a background thread, and reports the outcome as a
 * CloudActionMessageObject whose message is shown as a toast.
 */
package com.obralix.filemanager.viewer.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.models.CloudActionMessageObject;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.FileInputStream;
import java.io.IOException;

class DropboxSaver {
    Activity         activity;
    DbxClientV2      client;

    DropboxSaver(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Reuses the client cached by CloudClient. When none is cached, it runs the transfer queue's
     * Dropbox setup and reads CloudClient once more without checking the second result, so client
     * can still be null after construction.
     */
    private void init() {
        client = CloudClient.getClient();
        if (client == null) {
            CloudTransferQueue.getInstance().initDropboxClient(
                    activity
            );
            client = CloudClient.getClient();
        }
    }

    /* -------------------------------------------------------------------------------------------- *
     * Dropbox: Upload a file
     * -------------------------------------------------------------------------------------------- */
    static class DropboxUploadTask extends AsyncTask<String, Void, CloudActionMessageObject> {

        Activity                 activity;
        private DbxClientV2      client;
        ProgressDialog progressDialog;

        DropboxUploadTask(Activity activity, DbxClientV2 client) {
            this.activity = activity;
            this.client = client;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            // Not cancelable, so the user cannot leave the dialog before onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Expects params as file name, Dropbox folder path and local file path, in that order. The
         * remote path is the folder and name joined by a slash: "/Notes" and "a.txt" give
         * "/Notes/a.txt", and OVERWRITE replaces any file already there. Any Dropbox or I/O error
         * gives the no-network message when the device is offline and the save-failed message
         * otherwise. Success carries the uploaded file's id.
         */
        protected CloudActionMessageObject uploadFile(String... params) {
            String fileName = params[0];
            String savePath = params[1];
            String localPath = params[2];
            CloudActionMessageObject msgObj = new CloudActionMessageObject();
            FileMetadata metadata;
            try {
                // Upload to Dropbox
                FileInputStream inputStream = new FileInputStream(localPath);
                metadata = client.files()
                        .uploadBuilder(savePath + "/" + fileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } catch (DbxException | IOException e) {
                if (!FileUtils.isNetworkAvailable(activity)) {
                    msgObj.success(false).message(
                            activity.getString(R.string.txt_network_not_found)
                    );
                } else {
                    msgObj.success(false).message(
                            activity.getString(R.string.message_save_to_file_failed)
                    );
                }
                return msgObj;
            }

            if (metadata != null) {
                Logger.log("upload file ID : " + metadata.getId());
                msgObj.success(true).message(
                        activity.getString(R.string.message_save_file_success)
                ).id(metadata.getId());
            } else {
                msgObj.success(false).message(
                        activity.getString(R.string.message_save_to_file_failed)
                );
            }
            return msgObj;
        }

        protected void showResult(CloudActionMessageObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            ToastUtils.show(activity, result.getMessage());
        }

        /**
         * Runs on AsyncTask's worker thread, while onPreExecute and onPostExecute run on the UI
         * thread, which is why the dialog and toast are handled only in those two.
         */
        @Override
        protected CloudActionMessageObject doInBackground(String... params) {
            return uploadFile(params);
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject result) {
            showResult(result);
        }

    }

}
