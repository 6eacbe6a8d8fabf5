package com.obralix.filemanager.controller.box;

import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.utils.Logger;
import com.utils.ToastUtils;

/**
 * One Box change (create, rename, copy, move, delete) off the main thread. On success the listener
 * reloads the folder; on the first failure the task stops and toasts its failure message.
 */
abstract class BoxTask extends AsyncTask<String, Void, Exception> {
    Context context;
    BoxApiFolder folderApi;
    BoxApiFile fileApi;
    CloudEntriesListener listener;
    private int failedMessage;

    BoxTask(Context context, BoxApiFolder folderApi, BoxApiFile fileApi, CloudEntriesListener listener, int failedMessage) {
        this.context = context;
        this.folderApi = folderApi;
        this.fileApi = fileApi;
        this.listener = listener;
        this.failedMessage = failedMessage;
    }

    abstract void run(String... params) throws BoxException;

    @Override
    protected Exception doInBackground(String... params) {
        try {
            run(params);
            return null;
        } catch (BoxException e) {
            Logger.error(e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) {
            listener.reload(true);
        } else {
            ToastUtils.showToast(context, context.getString(failedMessage));
        }
    }
}
