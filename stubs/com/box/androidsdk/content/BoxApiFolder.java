// Stands in for the Box Android Content SDK's BoxApiFolder (not served): folder requests on the
// local Box folder.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.util.Arrays;

/**
 * Unlike the SDK's paged Box web API calls, getItemsRequest here lists every child, sorted by
 * path, and throws BoxException when the id is not a listable folder.
 */
public class BoxApiFolder extends BoxApi {

    public BoxApiFolder(BoxSession session) {
        super(session);
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(final String id) {
        return new BoxRequest<>(r -> {
            File[] files = find(id).listFiles();
            if (files == null) throw new BoxException("Not a folder: " + id);
            Arrays.sort(files);
            BoxIteratorItems items = new BoxIteratorItems();
            for (File file : files) items.add(item(file));
            return items;
        });
    }

    public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return new BoxRequest<>(r -> {
            File folder = target(find(parentId), name);
            if (!folder.mkdir()) throw new BoxException("Can not create " + name);
            return (BoxFolder) item(folder);
        });
    }

    public BoxRequest<BoxFolder> getCopyRequest(String id, String parentId) {
        return copy(id, parentId);
    }

    public BoxRequest<BoxFolder> getMoveRequest(String id, String parentId) {
        return move(id, parentId, null);
    }

    public BoxRequest<BoxFolder> getRenameRequest(String id, String newName) {
        return move(id, null, newName);
    }

    public BoxRequest<Void> getDeleteRequest(String id) {
        return delete(id);
    }
}
