package com.obralix.filemanager.models.onedrive;

import java.util.List;

/**
 * A OneDrive item as listed and cached. A non-null folder means the item is a folder.
 */
public class FileOneDrive {
    public String id;
    public String name;
    public Object folder;
    public String lastModifiedDateTime;
    public String downloadUrl;
    public List<ThumbnailSet> thumbnails;

    public static class ThumbnailSet {
        public Thumbnail large;

        public Thumbnail getLarge() {
            return large;
        }
    }

    public static class Thumbnail {
        public String url;

        public String getUrl() {
            return url;
        }
    }
}
