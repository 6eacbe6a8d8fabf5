// Stands in for the OneDrive SDK's item, content, copy and upload-session request builders and
// requests (not served): each works on one item of the local OneDrive folder.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns each request into a direct operation on the local file it was built for: put writes bytes,
 * post copies the item or opens an upload session, patch renames or moves it, and delete removes
 * it recursively. Unlike the OneDrive SDK, which sends HTTP requests, nothing leaves the device
 * and each callback runs on the calling thread before the method returns.
 */
public class ItemRequestBuilder {
    private final OneDriveClient client;
    private final File file;
    private final File copyTarget;

    ItemRequestBuilder(OneDriveClient client, File file, File copyTarget) {
        this.client = client;
        this.file = file;
        this.copyTarget = copyTarget;
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(client, file, null);
    }

    public ItemCollectionRequestBuilder getSearch(String query) {
        return new ItemCollectionRequestBuilder(client, file, query);
    }

    public ItemRequestBuilder getContent() {
        return this;
    }

    /**
     * The descriptor is ignored in this stub.
     */
    public ItemRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor descriptor) {
        return this;
    }

    public ItemRequestBuilder getCopy(String name, ItemReference parentReference) {
        return new ItemRequestBuilder(client, file, new File(client.file(parentReference.id), name != null ? name : file.getName()));
    }

    public ItemRequestBuilder buildRequest() {
        return this;
    }

    /**
     * Writes the content, replacing a file of the same name.
     */
    public void put(byte[] content, IProgressCallback<Item> callback) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            callback.failure(new ClientException(e.getMessage(), e));
            return;
        }
        callback.progress(content.length, content.length);
        callback.success(client.item(file));
    }

    /**
     * Opens an upload session for the file; fails at once when its folder does not exist.
     */
    public UploadSession post() {
        if (!file.getParentFile().isDirectory()) {
            throw new ClientException("itemNotFound: " + file.getParentFile().getName(), null);
        }
        return new UploadSession(client, file);
    }

    /**
     * Copies the item to the copy target given to getCopy.
     */
    public void post(ICallback<Item> callback) {
        try {
            if (!file.exists() || copyTarget.exists()) throw new IOException("Can not copy " + file.getName());
            copy(file, copyTarget);
            callback.success(client.item(copyTarget));
        } catch (IOException e) {
            callback.failure(new ClientException(e.getMessage(), e));
        }
    }

    /**
     * Renames (delta name) and/or moves (delta parentReference) the item.
     */
    public void patch(Item delta, ICallback<Item> callback) {
        File parent = delta.parentReference != null ? client.file(delta.parentReference.id) : file.getParentFile();
        File target = new File(parent, delta.name != null ? delta.name : file.getName());
        if (target.exists() || !file.renameTo(target)) {
            callback.failure(new ClientException("Can not move " + file.getName(), null));
            return;
        }
        callback.success(client.item(target));
    }

    public void delete(ICallback<Void> callback) {
        if (!file.exists() || !delete(file)) {
            callback.failure(new ClientException("Can not delete " + file.getName(), null));
            return;
        }
        callback.success(null);
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdir();
            for (File child : source.listFiles()) copy(child, new File(target, child.getName()));
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }
}
