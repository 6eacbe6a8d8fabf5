/*
 * Lists one Dropbox folder while the loading dialog shows, merging all its pages into a single
 * result. running is true from onPreExecute until onPostExecute or onCancelled, so isRunning tells
 * callers whether a listing is in flight. An error caught in doInBackground is kept in the error
 * field and handed to the callback on the main thread.
 */
package com.obralix.filemanager.controller.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one Dropbox folder, all pages of it, behind the loading dialog. The dialog is hidden here
 * on success and on cancel; on error the callback hides it.
 */
public class ListFolderWithDialogTask extends AsyncTask<String, Void, ListFolderResult> {
    private Context context;
    private DbxClientV2 client;
    private ListFolderCallback callback;
    private Exception error;
    private volatile boolean running = false;

    public interface ListFolderCallback {
        void onFolderListed(ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderWithDialogTask(Context context, DbxClientV2 client, ListFolderCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        running = true;
        FileUtils.showProgressDialog(context, context.getString(R.string.lbl_loading_data));
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // params[0] is the folder path; only the first parameter is read.
            ListFolderResult result = client.files().listFolder(params[0]);
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            while (result.getHasMore()) {
                result = client.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }
            // The merged result holds the entries of every page in order, so pages of 3 and 2
            // entries give 5, with the last page's cursor and hasMore false so callers need not
            // page again.
            return new ListFolderResult(entries, result.getCursor(), false);
        } catch (Exception e) {
            Logger.error(e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        running = false;
        if (error != null) {
            callback.onError(error);
        } else {
            FileUtils.hideProgressDialog();
            callback.onFolderListed(result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the flag and the
        // dialog are reset here too.
        running = false;
        FileUtils.hideProgressDialog();
    }
}
