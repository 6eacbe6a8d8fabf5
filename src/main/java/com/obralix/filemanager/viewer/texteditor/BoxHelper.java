/*
 * Saves an edited local file to Box, either as a new file in a folder or as a new version of an
 * existing file. The helper builds one BoxApiFile from a session on the activity, and the two
 * AsyncTasks share that client. Each task shows a progress dialog on the UI thread and checks the
 * network before doing a blocking upload in the background. The outcome is packed into a
 * CloudActionMessageObject and shown as a toast. The showUploadResult and showUpdateResult methods
 * are hooks: TextEditorActivity overrides them in anonymous subclasses to act on the result after
 * the dialog and toast.
 */
package com.obralix.filemanager.viewer.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.models.CloudActionMessageObject;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;

class BoxHelper {
    Activity activity;
    BoxApiFile boxApi;

    BoxHelper(Activity activity) {
        this.activity = activity;
        this.initBoxApi();
    }

    /**
     * The shared Box configuration is initialised through the CloudTransferQueue singleton first,
     * so the session is built after it is in place.
     */
    private void initBoxApi() {
        CloudTransferQueue.getInstance().initBoxConfig();
        BoxSession session = new BoxSession(activity);
        boxApi = new BoxApiFile(session);
    }

    /**
     * Expects params in the order fileName, parentFolderId, localPath, and uploads localPath as a
     * new file under that folder with that name.
     */
    static class BoxUploadTask extends AsyncTask<String, Void, CloudActionMessageObject> {
        private BoxApiFile boxApi;
        Activity activity;

        /**
         * Created in onPreExecute and dismissed in showUploadResult, so both must run on the same
         * task instance.
         */
        ProgressDialog progressDialog;

        BoxUploadTask(Activity activity, BoxApiFile boxApi) {
            this.activity = activity;
            this.boxApi = boxApi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            // The dialog cannot be dismissed by back or an outside tap, so the user waits until
            // the upload returns.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected CloudActionMessageObject doInBackground(String... params) {

            // The result calls chain because success, message and id each return the same object.
            CloudActionMessageObject result = new CloudActionMessageObject();

            String fileName = params[0];
            String parentFolderId = params[1];
            String localPath = params[2];

            // With no network the task returns a failed result at once and never calls Box.
            if (!FileUtils.isNetworkAvailable(activity)) {
                return result.success(false)
                        .message(activity.getString(R.string.txt_network_not_found));
            }

            try {
                // send() blocks and throws BoxException on failure, so it has to run here off the
                // UI thread. The 10000 timeout is handed to the SDK request as it stands.
                BoxFile file = boxApi.getUploadRequest(new File(localPath), parentFolderId)
                        .setFileName(fileName)
                        .setTimeOut(10000)
                        .send();

                if (file == null) {
                    return result.success(false)
                            .message(activity.getString(R.string.message_save_to_file_failed));
                }
                // On success the id of the newly created Box file is stored, so a caller can
                // address it in later updates.
                return result.success(true)
                        .message(activity.getString(R.string.message_save_file_success))
                        .id(file.getId());

            } catch (BoxException e) {
                Logger.error(e);
                return result.success(false)
                        .message(activity.getString(R.string.message_save_to_file_failed));
            }
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject result) {
            showUploadResult(result);
        }

        /**
         * Overridable hook that runs on the UI thread after the upload. Subclasses call super
         * first so the dialog is gone and the toast shown before they act on the result.
         */
        protected void showUploadResult(CloudActionMessageObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            ToastUtils.show(activity, result.getMessage());
        }
    }

    /**
     * Expects params in the order fileName, fileId, localPath, and uploads localPath as a new
     * version of the file with that id. Only the last two params are read.
     */
    static class BoxUpdateTask extends AsyncTask<String, Void, CloudActionMessageObject> {
        private BoxApiFile boxApi;
        Activity activity;
        ProgressDialog progressDialog;

        BoxUpdateTask(Activity activity, BoxApiFile boxApi) {
            this.activity = activity;
            this.boxApi = boxApi;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            // Unlike the upload task, setCancelable is not called here, so this dialog keeps
            // ProgressDialog's default cancel behaviour.
            progressDialog.show();
        }

        @Override
        protected CloudActionMessageObject doInBackground(String... params) {

            String fileName = params[0];
            String fileId = params[1];
            String localPath = params[2];

            CloudActionMessageObject result = new CloudActionMessageObject();

            if (!FileUtils.isNetworkAvailable(activity)) {
                return result.success(false)
                        .message(activity.getString(R.string.txt_network_not_found));
            }

            try {
                BoxFile file = boxApi.getUploadNewVersionRequest(new File(localPath), fileId).setTimeOut(10000).send();
                if (file == null) {
                    return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
                }
                // The id stored is the existing file id from the params, because a new version
                // keeps the same Box file.
                return result.id(fileId).success(true).message(activity.getString(R.string.message_save_file_success));
            } catch (BoxException e) {
                Logger.error(e);
                return result.success(false).message(activity.getString(R.string.message_save_to_file_failed));
            }
        }

        @Override
        protected void onPostExecute(CloudActionMessageObject result) {
            showUpdateResult(result);
        }

        /**
         * Same hook pattern as showUploadResult: subclasses call super before their own handling.
         */
        protected void showUpdateResult(CloudActionMessageObject result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            ToastUtils.show(activity, result.getMessage());
        }
    }
}
