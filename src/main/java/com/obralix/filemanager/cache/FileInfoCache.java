/*
 * Stores FileInfo lists in a named Paper book under URL-encoded keys, and catches every exception
 * from Paper so that failures never reach the caller. On failure, save, remove and clear do
 * nothing, load returns an empty list and contains returns false. The constructor is
 * package-private, so instances are created inside this package, for example by CacheHolder.
 */
package com.obralix.filemanager.cache;

import com.obralix.filemanager.models.actionfile.FileInfo;

import com.utils.Logger;

import io.paperdb.Paper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FileInfoCache implements Cache<FileInfo> {
    private String bookName;

    FileInfoCache(String bookName) {
        this.bookName = bookName;
    }

    public void save(String key, List<FileInfo> data) {
        if (data == null) {
            return;
        }
        try {
            Paper.book(bookName).write(encodeKey(key), data);
        } catch (Exception e) {
        }
    }

    public List<FileInfo> load(String key) {
        List<FileInfo> data = null ;
        try {
            data = Paper.book(bookName).read(encodeKey(key));
        } catch (Exception e) {
        }
        // Both a missing key and a failed read produce a new empty list.
        return data == null ? new ArrayList<FileInfo>() : data;
    }

    public void remove(String key) {
        try {
            Paper.book(bookName).delete(encodeKey(key));
        } catch (Exception e) {
        }
    }

    public boolean contains(String key) {
        try {
            return Paper.book(bookName).contains(encodeKey(key));
        } catch (Exception e) {
        }
        return false;
    }

    public void clear() {
        Logger.debug("Clear cache : " + bookName);
        try {
            Paper.book(bookName).destroy();
        } catch (Exception e) {
        }
    }

    public String encodeKey(String key) {
        try {
            return URLEncoder.encode(key, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return key;
        }
    }
}
