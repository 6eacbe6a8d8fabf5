/*
 * Saves a local text file to Google Drive, either overwriting an existing file by id or creating a
 * new one inside a parent folder. GoogleDriveSaver builds one Drive service from an OAuth2
 * credential for the account name kept in preferences, and callers pass that drive and the
 * activity to DriveUpdateTask or DriveCreateTask. Each task shows a progress dialog on the UI
 * thread, then checks connectivity and calls the Drive files API on a worker thread. It then
 * dismisses the dialog and toasts the message of the resulting CloudActionMessageObject. Content
 * is always sent with the text/plain MIME type.
 */
package com.obralix.filemanager.viewer.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.controller.googledrive.GoogleDriveConfig;
import com.obralix.filemanager.models.CloudActionMessageObject;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalAccountCredential;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

class GoogleDriveSaver {

    Activity activity;
    Drive drive;
    private GoogleAccountCredential credential;

    GoogleDriveSaver(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Builds the credential with the Drive scopes and an exponential back-off for retries, then
     * selects the stored account. Any exception from that setup is only logged, and the Drive
     * service is still built afterwards with whatever credential was assigned.
     */
    private void init() {
        try {
            credential = LocalAccountCredential.usingOAuth2(
                    activity, Arrays.asList(GoogleDriveConfig.SCOPES)
            ).setBackOff(new ExponentialBackOff());
            String accountName = Prefs.getString(activity, "GOOGLE_ACCOUNT_NAME", "");
            credential.setSelectedAccountName(accountName);
        } catch (Exception ex) {
            Logger.log(ex);
        }

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The root URL comes from GoogleDriveConfig for this activity instead of the builder's
        // default, and the app's name is set as the application name on requests.
        drive = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, credential
        ).setRootUrl(GoogleDriveConfig.getRootUrl(activity)).setApplicationName(activity.getString(R.string.app_name)).build();
    }

    /* -------------------------------------------------------------------------------------------- *
     * Google Drive: Update a file
     * -------------------------------------------------------------------------------------------- */
    static class DriveUpdateTask extends AsyncTask<String, Void, CloudActionMessageObject> {

        Activity activity;
        private Drive drive;
        ProgressDialog progressDialog;

        DriveUpdateTask(Activity activity, Drive drive) {
            this.activity = activity;
            this.drive = drive;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            // setCancelable is not called here, so this dialog keeps Dialog's default of being
            // cancelable by the user.
            progressDialog.show();
        }

        /**
         * Expects params as new name, existing Drive file id and local path. The offline check
         * runs first, so no request is attempted without a network. Metadata and content are then
         * both replaced through files().update, with only the id field requested back. A null
         * response or an IOException gives the save-failed message. On success the result carries
         * the id that was passed in, not one read from the response.
         */
        protected CloudActionMessageObject updateFile(String... params) {
            File fileMetadata = new File();
            String name = params[0];
            String id = params[1];
            String localPath = params[2];
            CloudActionMessageObject msgObj = new CloudActionMessageObject();
            if (!FileUtils.isNetworkAvailable(activity)) {
                msgObj.success(false).message(
                        activity.getString(R.string.txt_network_not_found)
                );
                return msgObj;
            }

            fileMetadata.setName(name);
            fileMetadata.setMimeType("text/plain");

            java.io.File filePath = new java.io.File(localPath);
            FileContent mediaContent = new FileContent(
                    "text/plain", filePath
            );
            try {
                File file = drive.files().update(id, fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                if (file == null) {
                    msgObj.success(false).message(
                            activity.getString(R.string.message_save_to_file_failed)
                    );
                    return msgObj;
                }
            } catch (IOException e) {
                Logger.log(e);
                msgObj.success(false).message(
                        activity.getString(R.string.message_save_to_file_failed)
                );
                return msgObj;
            }
            return msgObj.id(id).success(true).message(
                    activity.getString(R.string.message_save_file_success)
            );
        }

        /**
         * Dismisses the dialog created in onPreExecute, so it relies on onPreExecute having run
         * first, which AsyncTask.execute ensures.
         */
        protected void showResult(CloudActionMessageObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            ToastUtils.show(activity, result.getMessage());
        }

        /**
         * Worker-thread step; updateFile uses the activity only to read strings and check
         * connectivity, leaving all UI work to the main-thread callbacks.
         */
        @Override
        protected CloudActionMessageObject doInBackground(String... params) {
            return updateFile(params);
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject result) {
            showResult(result);
        }
    }

    /* -------------------------------------------------------------------------------------------- *
     * Google Drive: Upload new file to Google Drive
     * -------------------------------------------------------------------------------------------- */
    static class DriveCreateTask extends AsyncTask<String, Void, CloudActionMessageObject> {
        Activity activity;
        private Drive drive;
        ProgressDialog progressDialog;

        DriveCreateTask(Activity activity, Drive drive) {
            this.activity = activity;
            this.drive = drive;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected CloudActionMessageObject createFile(String... params) {
            File fileMetadata = new File();
            String name = params[0];
            String parentPath = params[1];
            String localPath = params[2];
            CloudActionMessageObject msgObj = new CloudActionMessageObject();
            if (!FileUtils.isNetworkAvailable(activity)) {
                msgObj.success(false).message(
                        activity.getString(R.string.txt_network_not_found)
                );
                return msgObj;
            }

            fileMetadata.setName(name);
            fileMetadata.setMimeType("text/plain");
            fileMetadata.setParents(Collections.singletonList(parentPath));

            java.io.File filePath = new java.io.File(localPath);
            FileContent mediaContent = new FileContent(
                    "text/plain", filePath
            );
            try {
                File file = drive.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                if (file == null) {
                    msgObj.success(false).message(
                            activity.getString(R.string.message_save_to_file_failed)
                    );
                    return msgObj;
                }
                // Only the id field was requested, so it is the value read from the response and
                // copied into the result before success is set.
                msgObj.id(file.getId());
            } catch (IOException e) {
                Logger.log(e);
                msgObj.success(false).message(
                        activity.getString(R.string.message_save_to_file_failed)
                );
                return msgObj;
            }
            return msgObj.success(true).message(
                    activity.getString(R.string.message_save_file_success)
            );
        }

        protected void showResult(CloudActionMessageObject msgObj) {
            super.onPostExecute(msgObj);
            progressDialog.dismiss();
            ToastUtils.show(activity, msgObj.getMessage());
        }

        @Override
        protected CloudActionMessageObject doInBackground(String... params) {
            return createFile(params);
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject result) {
            showResult(result);
        }

    }

}
