/*
 * A generic cache that stores each list under a URL-encoded key in a named Paper book. BoxCache
 * reuses its package-visible book name and its key encoding.
 */
package com.obralix.filemanager.cache;

import com.utils.Logger;

import io.paperdb.Paper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PaperCache<T> implements Cache<T> {
  String bookName;

  public PaperCache(String bookName) {
    this.bookName = bookName;
  }

  public void save(String key, List<T> data) {
    // Null lists are skipped, so an earlier entry for the key survives.
    if (data == null) {
      return;
    }
    Paper.book(bookName).write(encodeKey(key), data);
  }

  public List<T> load(String key) {
    // A missing key reads as null and is turned into a new empty list.
    List<T> data = Paper.book(bookName).read(encodeKey(key));
    return data == null ? new ArrayList<T>() : data;
  }

  public void remove(String key) {
    Paper.book(bookName).delete(encodeKey(key));
  }

  public boolean contains(String key) {
    return Paper.book(bookName).contains(encodeKey(key));
  }

  public void clear() {
    Logger.debug("Clear cache : " + bookName);
    // Destroys every key in the book, not just one list.
    Paper.book(bookName).destroy();
  }

  public String encodeKey(String key) {
    try {
      return URLEncoder.encode(key, "utf-8");
    } catch (UnsupportedEncodingException e) {
      return key;
    }
  }
}
