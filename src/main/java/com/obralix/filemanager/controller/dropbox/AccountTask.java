/*
 * Asks the given Dropbox client for the current account in the background and reports on the main
 * thread through AccountCallback. The error field carries any exception across threads, so exactly
 * one of onError or onAccountLoaded is called.
 */
package com.obralix.filemanager.controller.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.utils.Logger;

/**
 * Fetches the signed-in Dropbox account (users/get_current_account).
 */
public class AccountTask extends AsyncTask<Void, Void, FullAccount> {
    private DbxClientV2 client;
    private AccountCallback callback;
    private Exception error;

    public interface AccountCallback {
        void onAccountLoaded(FullAccount account);

        void onError(Exception e);
    }

    public AccountTask(DbxClientV2 client, AccountCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            return client.users().getCurrentAccount();
        } catch (Exception e) {
            Logger.error(e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onAccountLoaded(account);
        }
    }
}
