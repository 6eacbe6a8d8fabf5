/*
 * Saves a local file to OneDrive through the OneDrive SDK's callback-based requests rather than an
 * AsyncTask. OneDriveSaver fetches the client held by the transfer queue. A caller builds
 * OneDriveUpdateTask to overwrite an existing item's content, or OneDriveUploadTask to write a
 * named file into a folder, registers a SaveCallback, then calls upload. upload shows a
 * non-cancelable progress dialog and sends a PUT of the file's content stream. The task's
 * progressListener then dismisses the dialog, toasts a message and forwards a
 * CloudActionMessageObject to the callback.
 */
package com.obralix.filemanager.viewer.texteditor;

import android.app.Activity;
import android.app.ProgressDialog;

import com.utils.ToastUtils;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.models.CloudActionMessageObject;
import com.obralix.filemanager.util.FileNameUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

class OneDriveSaver {
    Activity                 activity;
    IOneDriveClient          client;

    /**
     * Receives the result after the dialog is dismissed and the toast is shown; onSuccess carries
     * the saved item's id and onFailure carries no id.
     */
    interface SaveCallback {
        void onSuccess(CloudActionMessageObject msgObj);
        void onFailure(CloudActionMessageObject msgObj);
    }

    OneDriveSaver(Activity activity) {
        this.activity = activity;
        init();
    }

    private void init() {
        client = CloudTransferQueue.getInstance().getOneDriveClient();
    }

    /* -------------------------------------------------------------------------------------------- *
     * OneDrive: Update a file
     * -------------------------------------------------------------------------------------------- */
    static class OneDriveUpdateTask {
        Activity                 activity;
        private IOneDriveClient  client;
        String fileName, itemId, filePath;
        ProgressDialog           progressDialog;
        SaveCallback             callback;

        OneDriveUpdateTask(Activity activity, IOneDriveClient client,
                           String fileName, String itemId, String filePath) {
            this.activity = activity;
            this.client = client;
            this.fileName = fileName;
            this.itemId = itemId;
            this.filePath = filePath;
        }

        /**
         * Must be called before upload, since success and failure invoke callback without a null
         * check.
         */
        public void setCallback(SaveCallback callback) {
            this.callback = callback;
        }

        public void upload() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Targets the existing item by itemId and replaces its content; fileName is stored but
            // is not part of this request.
            client.getDrive().getItems(itemId).getContent().buildRequest().put(
                    FileNameUtils.getContentStream(filePath),
                    progressListener
            );
        }

        /**
         * Initialised with the task object, before the constructor body runs, and it reads
         * activity, progressDialog and callback from the enclosing task only when each callback
         * fires.
         */
        private IProgressCallback<Item> progressListener = new IProgressCallback<Item>() {
            // Progress is not reported; the dialog only shows the saving message.
            @Override
            public void progress(final long current, final long max) {

            }

            @Override
            public void success(final Item item) {
                handleSuccess(item);
            }

            // Picks the message by connectivity at the moment of failure, no-network when offline
            // and save-failed otherwise; the exception itself is not inspected.
            @Override
            public void failure(final ClientException ex) {
                progressDialog.dismiss();
                CloudActionMessageObject msgObj = new CloudActionMessageObject();
                if (!FileUtils.isNetworkAvailable(activity)) {
                    msgObj.success(false).message(
                            activity.getString(R.string.txt_network_not_found)
                    );
                } else {
                    msgObj.success(false).message(
                            activity.getString(R.string.message_save_to_file_failed)
                    );
                }
                ToastUtils.show(activity, msgObj.getMessage());
                callback.onFailure(msgObj);
            }

            // The id comes from the item the server returns, so callers get the stored item's id.
            public void handleSuccess(Item item) {
                progressDialog.dismiss();
                CloudActionMessageObject msgObj = new CloudActionMessageObject();
                msgObj.success(true).message(
                        activity.getString(R.string.message_save_file_success)
                ).id(item.id);
                ToastUtils.show(activity, msgObj.getMessage());
                callback.onSuccess(msgObj);
            }

        };
    }

    /* -------------------------------------------------------------------------------------------- *
     * OneDrive: Upload a file
     * -------------------------------------------------------------------------------------------- */
    static class OneDriveUploadTask {

        Activity                 activity;
        private IOneDriveClient  client;
        String fileName, folderId, filePath;
        ProgressDialog           progressDialog;
        SaveCallback             callback;

        OneDriveUploadTask(Activity activity, IOneDriveClient client,
                           String fileName, String folderId, String filePath) {
            this.activity = activity;
            this.client = client;
            this.fileName = fileName;
            this.folderId = folderId;
            this.filePath = filePath;
        }

        /**
         * Same precondition as in the update task: set this before upload, as the listener calls
         * callback directly.
         */
        public void setCallback(SaveCallback callback) {
            this.callback = callback;
        }

        /**
         * Unlike the update task, the target is addressed by parent folder and child name rather
         * than by an item id.
         */
        public void upload() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_saving_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The request path is folderId, then the child named fileName, then content, so both
            // must be non-null.
            client.getDrive().getItems(folderId).getChildren()
                    .byId(fileName).getContent().buildRequest().put(
                    FileNameUtils.getContentStream(filePath),
                    progressListener
            );
        }

        /**
         * Handles results the same way as the update task's listener: dismiss the dialog, pick a
         * message, toast it, then call back.
         */
        private IProgressCallback<Item> progressListener = new IProgressCallback<Item>() {
            @Override
            public void progress(final long current, final long max) {

            }

            @Override
            public void success(final Item item) {
                handleSuccess(item);
            }

            @Override
            public void failure(final ClientException ex) {
                progressDialog.dismiss();
                CloudActionMessageObject msgObj = new CloudActionMessageObject();
                if (!FileUtils.isNetworkAvailable(activity)) {
                    msgObj.success(false).message(
                            activity.getString(R.string.txt_network_not_found)
                    );
                } else {
                    msgObj.success(false).message(
                            activity.getString(R.string.message_save_to_file_failed)
                    );
                }
                ToastUtils.show(activity, msgObj.getMessage());
                callback.onFailure(msgObj);
            }

            // Reports the id of the item written under the folder, read from the server's
            // response.
            public void handleSuccess(Item item) {
                progressDialog.dismiss();
                CloudActionMessageObject msgObj = new CloudActionMessageObject();
                msgObj.success(true).message(
                        activity.getString(R.string.message_save_file_success)
                ).id(item.id);
                ToastUtils.show(activity, msgObj.getMessage());
                callback.onSuccess(msgObj);
            }

        };
    }

}
