/*
 * Sends cloud account actions to one of four provider managers, picked by comparing the provider
 * name with the CloudActions constants. The constructor starts a thread-pool AsyncTask that builds
 * the managers, with a progress dialog that can't be cancelled shown before and dismissed after.
 * Login checks network connectivity first. Logout clears the provider's cache, then reports
 * completion through ActionCallback. A OneDrive logout with no account first reconnects the
 * client, and the logout runs from the reconnect's success callback.
 */
package com.obralix.filemanager.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudListener;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.cloud.BoxManager;
import com.obralix.filemanager.controller.cloud.DropboxManager;
import com.obralix.filemanager.controller.cloud.OneDriveManager;
import com.obralix.filemanager.controller.manager.GoogleDriveManager;
import com.obralix.filemanager.controller.onedrive.DefaultCallback;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

/**
 * Interactor for all cloud service controllers
 */
public class CloudController implements CloudActions {
    private GoogleDriveManager googleController;
    private DropboxManager dropboxController;
    private OneDriveManager oneDriveController;
    private BoxManager boxController;

    /**
     * Kept so hideProgress can dismiss the dialog that showProgress created; null when no dialog
     * is held.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Passed unchanged, with the listener, to each manager when it is built.
     */
    private CloudCallback cloudView;
    private CloudListener cloudListener;

    /**
     * The constructor returns before the four managers exist, because they are created on a
     * background thread. Until then, login, handleAuthResult and logout would dereference
     * null fields. The progress dialog stays up until creation finishes.
     */
    public CloudController(Context context, CloudCallback view, CloudListener listener) {
        this.context = context;
        this.cloudView = view;
        this.cloudListener = listener;

        initControllers();
    }

    private void initControllers() {
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks
        // instead of queuing it on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                createControllers();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onControllersCreated(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before doInBackground, so the dialog is up
                // before any manager is built.
                showProgress(context.getString(R.string.lbl_please_wait));
            }

            protected Void createControllers(Void... params) {
                // Dropbox and Box get their cached data from CacheManager, keyed by provider name;
                // Google Drive and OneDrive get null.
                googleController = new GoogleDriveManager(context, cloudView, cloudListener, null);
                dropboxController = new DropboxManager(context, cloudView, cloudListener, CacheManager.getCache(DROPBOX));
                oneDriveController = new OneDriveManager(context, cloudView, cloudListener, null);
                boxController = new BoxManager(context, cloudView, cloudListener, CacheManager.getCache(BOX));
                return null;
            }

            protected void onControllersCreated(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the UI thread, which makes it the place to dismiss the
                // dialog.
                hideProgress();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void login(String cloudName) {

        // With no network a toast is shown and no manager is called.
        if (!FileUtils.isNetworkConnected(context)) {
            ToastUtils.show(context, context.getString(R.string.txt_network_not_found));
            return;
        }

        // Each check is a separate if, so a name that matches none of the four does nothing. Box
        // is started through authenticate, not startLogin.
        if (cloudName.equals(GOOGLE_DRIVE)) {
            googleController.startLogin();
        }

        if (cloudName.equals(DROPBOX)) {
            Logger.log("");
            dropboxController.startLogin();
        }

        if (cloudName.equals(ONE_DRIVE)) {
            oneDriveController.startLogin();
        }
        if (cloudName.equals(BOX)) {
            boxController.authenticate();
        }
    }

    @Override
    public void handleAuthResult(String cloudName, Intent data) {
        // Only Google Drive results are passed on; any other name is ignored.
        if (cloudName.equals(GOOGLE_DRIVE)) {
            googleController.handleAuthResult(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1010 is handled. The null check skips the call if the background task
        // has not yet built the managers.
        if (requestCode == 1010) {
            if (googleController != null) {
                googleController.onPermissionGranted();
            }

        }
    }

    @Override
    public void logout(String type, final ActionCallback callback) {
        // The cache is cleared for any type, even one that matches no provider below, and before
        // that provider's own logout runs.
        CacheManager.clearCache(type);
        if (type.equals(GOOGLE_DRIVE)) {
            googleController.logout();
            // Google Drive and Dropbox report success right after their logout call. OneDrive and
            // Box hand the callback to their manager instead.
            callback.onSuccess();
        }

        if (type.equals(DROPBOX)) {
            Logger.log("");
            dropboxController.logout();
            callback.onSuccess();
        }

        if (type.equals(ONE_DRIVE)) {

            // Without a OneDrive account, the client is first rebuilt through a wrapping callback.
            // On success, that callback runs logout with the caller's callback.
            if (oneDriveController.getAccount() == null) {
                oneDriveController.reconnect(createReconnectCallback(callback));
            } else
                oneDriveController.logout(callback);
        }

        if (type.equals(BOX)) {
            boxController.logout(callback);
        }
    }

    @Override
    public void finishPendingLogin() {
        Logger.log("");
        // Only Dropbox takes part in finishing a pending login. The null check skips it while the
        // managers are not yet built.
        if (dropboxController != null) {
            dropboxController.fetchAccount();
        }
    }

    private ICallback<Void> createReconnectCallback(final ActionCallback callback) {
        // On failure the DefaultCallback base handling runs first, then the shared loading
        // indicator is hidden and a sync-failed toast is shown; the caller's callback is not
        // called on that path.
        return new DefaultCallback<Void>(context) {
            @Override
            public void success(Void result) {
                onReconnected(result);
            }

            @Override
            public void failure(ClientException error) {
                super.failure(error);
                FileUtils.hideLoading();
                ToastUtils.show(context, context.getString(R.string.lbl_synchronize_failed));
            }

            public void onReconnected(Void result) {
                FileUtils.hideLoading();
                // Reached only from success, so the caller's callback goes to OneDrive logout only
                // after the reconnect succeeds.
                oneDriveController.logout(callback);
            }
        };
    }

    private void showProgress(String message) {

        // A dialog that is already showing is reused, so a second call keeps the first message.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Reset to null so the next showProgress builds a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Completion callback for logout. It carries success or failure with no payload.
     */
    public interface ActionCallback {
        void onSuccess();

        void onFailure();
    }
}
