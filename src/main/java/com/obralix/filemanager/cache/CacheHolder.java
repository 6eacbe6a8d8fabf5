package com.obralix.filemanager.cache;

import com.utils.Logger;

public class CacheHolder {
    private static FileInfoCache defaultCache;

    public static FileInfoCache getDefault() {
        if (defaultCache == null) {
            defaultCache = new FileInfoCache("default");
        }
        return defaultCache;
    }

    public static void releaseAll() {
        Logger.debug("Release all cache!");
        // Clearing destroys the stored book, and the next getDefault call then creates a fresh
        // instance.
        if (defaultCache != null) {
            defaultCache.clear();
        }
        defaultCache = null;
    }

    public static String buildUri(String scheme, String folderPath) {
        return scheme + "://" + folderPath;
    }
}
