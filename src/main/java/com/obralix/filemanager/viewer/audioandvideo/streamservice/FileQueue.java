/*
 * Thin ordered wrapper over one ArrayList: duplicates are allowed, lookups and removal go by
 * equals, and getItems and getFiles both hand out that same list, so changes made through them
 * alter the queue.
 */
package com.obralix.filemanager.viewer.audioandvideo.streamservice;

import com.obralix.filemanager.viewer.audioandvideo.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered play queue of the playback service.
 */
public class FileQueue<T> {
    private final List<T> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void add(T item) {
        items.add(item);
    }

    public void addAll(List<T> list) {
        items.addAll(list);
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

    public boolean remove(T item) {
        // Removes only the first equal item and reports whether one was found.
        return items.remove(item);
    }

    public T getItem(int index) {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    public int indexOfItem(T item) {
        // Returns -1 when the item is absent.
        return items.indexOf(item);
    }

    /**
     * Moves the item at index to the front and shuffles the others behind it.
     */
    public void shuffleFrom(int index) {
        ListUtils.shuffleKeepingIndex(items, index);
    }

    public List<T> getItems() {
        return items;
    }

    public List<T> getFiles() {
        return items;
    }
}
