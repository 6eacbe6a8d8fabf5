/*
 * Keeps lists in a process-local HashMap that is created on first use and discarded by clear; any
 * later call recreates it empty. Unlike the Paper caches, load returns null for an unknown key.
 * Saved lists are held by reference, so later edits by the caller show through.
 */
package com.obralix.filemanager.cache;

import android.content.Context;

import com.obralix.filemanager.filemanager.BaseApplication;

import java.util.HashMap;
import java.util.List;

public class MemoryCache<T> implements Cache<T> {
  private HashMap<String, List<T>> entries;

  public Cache<T> initialize(Context context) {
    if (entries == null) {
      entries = new HashMap<>();
    }
    return this;
  }

  @Override public void clear() {
    if (entries != null) {
      entries = null;
    }
  }

  @Override public void save(String key, List<T> data) {
    ensureInitialized();
    entries.put(key, data);
  }

  @Override public List<T> load(String key) {
    ensureInitialized();
    return entries.get(key);
  }

  @Override public void remove(String key) {
    ensureInitialized();
    entries.remove(key);
  }

  @Override public boolean contains(String key) {
    ensureInitialized();
    return entries.containsKey(key);
  }

  private void ensureInitialized() {
    if (entries == null) {
      initialize(BaseApplication.getAppContext());
    }
  }
}
