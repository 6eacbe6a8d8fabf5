/*
 * Lists the four cloud providers, each shown as signed in or out from the account name and email
 * stored in preferences under a key ending in the provider type. A sign-in goes through
 * CloudController, and a success stores the account, rebuilds the rows and opens that provider's
 * browser. At most one browser fragment is open at a time, in place of the hidden account list.
 * While it is open, the controller's listings, task results and transfer broadcasts are forwarded
 * to it. Once it closes, they are dropped.
 */
package com.obralix.filemanager.activities.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.activities.cloud.onedrive.BoxFragment;
import com.obralix.filemanager.activities.cloud.onedrive.CloudFragment;
import com.obralix.filemanager.activities.cloud.onedrive.DropboxFragment;
import com.obralix.filemanager.activities.cloud.onedrive.GoogleDriveFragment;
import com.obralix.filemanager.activities.cloud.onedrive.OneDriveFragment;
import com.obralix.filemanager.controller.CloudActions;
import com.obralix.filemanager.controller.CloudController;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.manager.GoogleDriveManager;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanager.models.onedrive.FileOneDrive;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.StatusTextHelper;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import java.util.List;

/**
 * The cloud screen: the four providers with their signed-in account, sign-in and sign-out through
 * CloudController, and the browser of a signed-in provider (a CloudFragment).
 */
public class CloudActivity extends BaseActivity implements CloudCallback, CloudListener {
    /**
     * Order of the rows in the account list.
     */
    private static final String[] TYPES = {CloudActions.GOOGLE_DRIVE, CloudActions.DROPBOX, CloudActions.ONE_DRIVE, CloudActions.BOX};

    private CloudController controller;
    private ViewGroup accountsView;
    /**
     * Null while the account list is shown and set while a browser is open; back handling and all
     * the forwarding below depend on it.
     */
    private CloudFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        accountsView = (ViewGroup) findViewById(R.id.ll_cloud_accounts);
        // The activity fills all three arguments, being at once a Context, a CloudCallback for
        // sign-in results and a CloudListener for listings.
        controller = new CloudController(this, this, this);
        showAccounts();
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as this
        // screen.
        registerReceiver(refreshReceiver, new IntentFilter(CloudTransferQueue.RECEIVER_REFRESH_LIST_FILE_CLOUD));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the controller sees every return to this screen.
        controller.finishPendingLogin();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds every row from preferences, so the rows always match what is stored after a sign-in
     * or sign-out.
     */
    private void showAccounts() {
        accountsView.removeAllViews();
        for (final String type : TYPES) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_cloud_account, accountsView, false);
            // Signed in is decided by the stored email alone. For example, an empty email gives a
            // Sign in button and a row tap that does nothing, whatever name is stored.
            final boolean signedIn = !Prefs.getString(this, "CLOUD_ACCOUNT_EMAIL_" + type, "").isEmpty();
            ((TextView) row.findViewById(R.id.tv_cloud_name)).setText(StatusTextHelper.getCloudTypeName(this, type));
            ((TextView) row.findViewById(R.id.tv_cloud_account)).setText(signedIn
                    ? Prefs.getString(this, "CLOUD_ACCOUNT_NAME_" + type, "") + "\n" + Prefs.getString(this, "CLOUD_ACCOUNT_EMAIL_" + type, "")
                    : "");
            TextView signButton = (TextView) row.findViewById(R.id.bt_cloud_sign);
            signButton.setText(signedIn ? R.string.lbl_sign_out : R.string.lbl_sign_in);
            // signedIn is captured when the row is built, so the row must be rebuilt after any
            // change to the account, as signOut and onLoginSuccess do.
            signButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signedIn) {
                        signOut(type);
                    } else {
                        controller.login(type);
                    }
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signedIn) openBrowser(type);
                }
            });
            accountsView.addView(row);
        }
    }

    private void signOut(final String type) {
        // On success both preferences are emptied, which makes the next showAccounts read the
        // provider as signed out. On failure the rows stay as they are.
        controller.logout(type, new CloudController.ActionCallback() {
            @Override
            public void onSuccess() {
                Prefs.put(CloudActivity.this, "CLOUD_ACCOUNT_NAME_" + type, "");
                Prefs.put(CloudActivity.this, "CLOUD_ACCOUNT_EMAIL_" + type, "");
                showAccounts();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Builds a fresh browser for the provider. An unknown type returns early, leaving the list
     * visible and fragment unchanged.
     */
    private void openBrowser(String type) {
        switch (type) {
            case CloudActions.GOOGLE_DRIVE:
                fragment = new GoogleDriveFragment();
                break;
            case CloudActions.DROPBOX:
                fragment = new DropboxFragment();
                break;
            case CloudActions.ONE_DRIVE:
                fragment = new OneDriveFragment();
                break;
            case CloudActions.BOX:
                fragment = new BoxFragment();
                break;
            default:
                return;
        }
        // The list is hidden so that only the browser shows in the content frame.
        accountsView.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_cloud_content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // With no browser open, back leaves the screen as usual. Otherwise the browser handles it
        // first, and only when it declines is it removed and the list shown again.
        if (fragment == null) {
            super.onBackPressed();
        } else if (!fragment.onBackPressed()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;
            accountsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoginSuccess(UserAccount account) {
        // Stored before showAccounts runs, because the rebuilt rows read these values.
        Prefs.put(this, "CLOUD_ACCOUNT_NAME_" + account.type, account.name);
        Prefs.put(this, "CLOUD_ACCOUNT_EMAIL_" + account.type, account.email);
        showAccounts();
        openBrowser(account.type);
    }

    @Override
    public void onLoginFailed() {
        showAccounts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful account pick is handed to the controller; a cancelled pick is ignored.
        if (requestCode == GoogleDriveManager.REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK) {
            controller.handleAuthResult(CloudActions.GOOGLE_DRIVE, data);
        }
        // Back from Google's consent screen: the listing is tried again.
        if (requestCode == 1007) {
            FileUtils.hideLoading();
            if (fragment != null) fragment.reload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so the controller can carry on with a step that waited for a
        // permission.
        controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Transfers report back here: an upload names its folder, a download asks for a redraw.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when no browser is open or the intent has no extras. One broadcast may carry
            // both extras and trigger both calls.
            if (fragment == null || intent.getExtras() == null) return;
            if (intent.hasExtra("REFRESH_LIST_FILE")) fragment.handleUploadResult(intent.getExtras());
            if (intent.hasExtra("NOTIFY_DATA_SET_CHANGED")) fragment.onDataChanged();
        }
    };

    /* Listings of the controller's managers go to the open browser. */

    @Override
    public void onFolderLoaded(String id, String name, boolean completed, List<FileOneDrive> items) {
        // The null check here and in each forwarding method below drops results that arrive after
        // the browser has closed.
        if (fragment != null) fragment.onFolderLoaded(id, name, completed, items);
    }

    @Override
    public void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items) {
        if (fragment != null) fragment.onBoxFolderLoaded(folderId, isFirstLoad, items);
    }

    @Override
    public void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> entries) {
        if (fragment != null) fragment.onDropboxFolderLoaded(path, isFirstLoad, entries);
    }

    @Override
    public void reload(boolean force) {
        // The force flag is not passed on: the browser reloads the same way either way.
        if (fragment != null) fragment.reload();
    }

    @Override
    public void onTaskFinished(boolean success) {
        // Reloads whether or not the task succeeded.
        if (fragment != null) fragment.reload();
    }

    @Override
    public void onFilesLoaded(String folderId, boolean cancelled, List<File> files) {
        if (fragment != null) fragment.onFilesLoaded(folderId, cancelled, files);
    }
}
