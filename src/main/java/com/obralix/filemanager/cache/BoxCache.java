/*
 * Persists Box items in the "BOX" Paper book, storing each BoxItem as a JSON string and rebuilding
 * items from those strings on load, so Paper holds only lists of strings.
 */
package com.obralix.filemanager.cache;

import com.box.androidsdk.content.models.BoxItem;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class BoxCache extends PaperCache<BoxItem> {

  public BoxCache() {
    super("BOX");
  }

  @Override
  public void save(String key, List<BoxItem> data) {
    // A null list is ignored, which leaves any earlier entry for the key in place.
    if (data == null) {
      return;
    }
    List<String> jsonData = new ArrayList<>();
    for (BoxItem item : data) {
      jsonData.add(item.toJson());
    }
    Paper.book(bookName).write(encodeKey(key), jsonData);
  }

  @Override
  public List<BoxItem> load(String key) {
    // A missing key reads as the empty default, so load returns an empty list and never null.
    List<String> jsonData = Paper.book(bookName).read(encodeKey(key), new ArrayList<String>());
    List<BoxItem> items = new ArrayList<>();
    for (String json : jsonData) {
      items.add(BoxItem.createBoxItemFromJson(json));
    }
    return items;
  }

  @Override
  public void remove(String key) {
    Paper.book(bookName).delete(encodeKey(key));
  }

  @Override
  public boolean contains(String key) {
    return Paper.book(bookName).contains(encodeKey(key));
  }

  @Override
  public void clear() {
    Paper.book(bookName).destroy();
  }
}
