// Stands in for the OneDrive SDK's children and search request builders and requests (not
// served): lists a folder (or, with a query, every item below it whose name matches) and creates
// folders in it.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ItemCollectionRequestBuilder {
    private final OneDriveClient client;
    private final File folder;
    private final String query;

    ItemCollectionRequestBuilder(OneDriveClient client, File folder, String query) {
        this.client = client;
        this.folder = folder;
        this.query = query;
    }

    public ItemRequestBuilder byId(String name) {
        return new ItemRequestBuilder(client, new File(folder, name), null);
    }

    public ItemCollectionRequestBuilder buildRequest() {
        return this;
    }

    /**
     * This runs at once on the caller's thread and returns the whole listing as one page, whereas
     * the OneDrive SDK runs the request in the background, calls back on the main thread, and
     * pages large listings.
     */
    public void get(ICallback<IItemCollectionPage> callback) {
        if (!folder.isDirectory()) {
            callback.failure(new ClientException("itemNotFound: " + folder.getName(), null));
            return;
        }
        final List<Item> items = new ArrayList<>();
        collect(folder, items);
        callback.success(() -> items);
    }

    private void collect(File dir, List<Item> items) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (query == null || file.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                items.add(client.item(file));
            }
            if (query != null && file.isDirectory()) {
                collect(file, items);
            }
        }
    }

    public void post(Item newItem, ICallback<Item> callback) {
        File created = new File(folder, newItem.name);
        if (!folder.isDirectory() || created.exists() || !created.mkdir()) {
            callback.failure(new ClientException("Can not create " + newItem.name, null));
            return;
        }
        callback.success(client.item(created));
    }
}
