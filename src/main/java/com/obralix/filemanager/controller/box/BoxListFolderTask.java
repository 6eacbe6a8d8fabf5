/*
 * Lists one folder's items in the background and passes them to listener.onBoxFolderLoaded on the
 * main thread, always with false as the second argument. The running flag is true from
 * onPreExecute until onPostExecute or onCancelled, so a caller can poll isRunning to tell whether
 * a load is still in flight.
 */
package com.obralix.filemanager.controller.box;

import android.content.Context;
import android.os.AsyncTask;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxItem;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanager.cache.CacheManager;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one Box folder (GET folders/{id}/items) and keeps the listing in the "BOX" cache, which
 * BoxManager serves on a first load. A failed listing arrives as an empty list and is not cached.
 */
public class BoxListFolderTask extends AsyncTask<Void, Void, List<BoxItem>> {
    private String folderId;
    private BoxApiFolder folderApi;
    private CloudEntriesListener listener;
    private Exception error;
    /**
     * Declared volatile so that a read from any thread sees the latest value written by the
     * main-thread callbacks.
     */
    private volatile boolean running = false;

    public BoxListFolderTask(Context context, String folderId, BoxApiFolder folderApi, CloudEntriesListener listener) {
        this.folderId = folderId;
        this.folderApi = folderApi;
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected List<BoxItem> doInBackground(Void... params) {
        try {
            // The items are copied into a new ArrayList, so the listener and the cache both
            // receive a plain mutable list.
            return new ArrayList<BoxItem>(folderApi.getItemsRequest(folderId).send());
        } catch (BoxException e) {
            Logger.error(e);
            error = e;
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(List<BoxItem> items) {
        running = false;
        if (error == null) {
            CacheManager.getCache("BOX").save(folderId, items);
        }
        listener.onBoxFolderLoaded(folderId, false, items);
    }

    @Override
    protected void onCancelled() {
        running = false;
    }
}
