/*
 * A string-keyed store of lists, implemented both on disk and in memory.
 */
package com.obralix.filemanager.cache;

import java.util.List;

public interface Cache<T> {

  void save(String key, List<T> data);

  List<T> load(String key);

  void remove(String key);

  boolean contains(String key);

  void clear();
}
