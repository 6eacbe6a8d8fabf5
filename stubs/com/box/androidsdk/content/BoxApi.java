// Stands in for the Box Android Content SDK's BoxApi (not served): the work of every request on
// the session's local folder. Item ids are paths under that folder; the root is "0".
package com.box.androidsdk.content;

import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxApi {
    protected final BoxSession session;

    public BoxApi(BoxSession session) {
        this.session = session;
    }

    File find(String id) throws BoxException {
        if (session.getUserId() == null) throw new BoxException("Not signed in");
        File file = "0".equals(id) ? session.getRoot() : new File(session.getRoot(), id);
        if (!file.exists()) throw new BoxException("Not found: " + id);
        return file;
    }

    BoxItem item(File file) {
        String root = session.getRoot().getPath();
        String id = file.getPath().equals(root) ? "0" : file.getPath().substring(root.length() + 1);
        return file.isDirectory() ? new BoxFolder(id, file.getName()) : new BoxFile(id, file.getName());
    }

    File target(File folder, String name) throws BoxException {
        File target = new File(folder, name);
        if (target.exists()) throw new BoxException("Name in use: " + name);
        return target;
    }

    @SuppressWarnings("unchecked")
    <T extends BoxItem> BoxRequest<T> copy(final String id, final String parentId) {
        return new BoxRequest<>(r -> {
            File source = find(id);
            File target = target(find(parentId), source.getName());
            copy(source, target, null);
            return (T) item(target);
        });
    }

    @SuppressWarnings("unchecked")
    <T extends BoxItem> BoxRequest<T> move(final String id, final String parentId, final String name) {
        return new BoxRequest<>(r -> {
            File source = find(id);
            File target = target(parentId == null ? source.getParentFile() : find(parentId),
                    name == null ? source.getName() : name);
            if (!source.renameTo(target)) throw new BoxException("Can not move " + id);
            return (T) item(target);
        });
    }

    BoxRequest<Void> delete(final String id) {
        return new BoxRequest<>(r -> {
            File file = find(id);
            String[] children = file.list();
            if (children != null && children.length > 0 && !r.recursive) throw new BoxException("Folder not empty");
            // The item and everything under it are removed from disk at once, with no trash,
            // whereas Box may move a deleted item to its trash instead.
            delete(file);
            return null;
        });
    }

    static void copy(File source, File target, ProgressListener listener) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            for (File child : source.listFiles()) {
                copy(child, new File(target, child.getName()), null);
            }
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) listener.onProgressChanged(done, source.length());
            }
        }
    }

    static void delete(File file) throws BoxException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        if (!file.delete()) throw new BoxException("Can not delete " + file.getName());
    }
}
