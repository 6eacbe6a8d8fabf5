// Stands in for the Box Android Content SDK's BoxApiFile (not served): file requests on the local
// Box folder (download, upload, new version, copy, move, rename, delete).
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Unlike the SDK, whose requests call the Box web API, each request here only runs a lambda over
 * BoxApi's find, target, copy, move and delete helpers.
 */
public class BoxApiFile extends BoxApi {

    public BoxApiFile(BoxSession session) {
        super(session);
    }

    public BoxRequest<BoxDownload> getDownloadRequest(final File target, final String fileId) throws IOException {
        if (!target.exists()) throw new FileNotFoundException(target.getPath());
        return new BoxRequest<>(r -> {
            copy(find(fileId), target, r.progressListener);
            return new BoxDownload();
        });
    }

    public BoxRequest<BoxFile> getUploadRequest(final File file, final String parentId) {
        return new BoxRequest<>(r -> {
            File target = target(find(parentId), r.fileName != null ? r.fileName : file.getName());
            copy(file, target, r.progressListener);
            return (BoxFile) item(target);
        });
    }

    public BoxRequest<BoxFile> getUploadNewVersionRequest(final File file, final String fileId) {
        return new BoxRequest<>(r -> {
            File target = find(fileId);
            copy(file, target, r.progressListener);
            return (BoxFile) item(target);
        });
    }

    public BoxRequest<BoxFile> getCopyRequest(String id, String parentId) {
        return copy(id, parentId);
    }

    public BoxRequest<BoxFile> getMoveRequest(String id, String parentId) {
        return move(id, parentId, null);
    }

    public BoxRequest<BoxFile> getRenameRequest(String id, String newName) {
        return move(id, null, newName);
    }

    public BoxRequest<Void> getDeleteRequest(String id) {
        return delete(id);
    }
}
