/*
 * Checks the list caches behind the file views: the default FileInfo cache from CacheHolder, the
 * per-cloud caches from CacheManager, PaperCache, MemoryCache and FileListHolder. Each test saves
 * lists under keys and reads them back. It then checks what survives a release or clear and what a
 * missing key returns. PaperCache and the default cache return an empty list for a missing key,
 * while MemoryCache returns null.
 */
package com.obralix.filemanager.cache;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.onedrive.FileOneDrive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The app (BaseApplication) opens Paper at start; the caches keep lists in it or in memory.
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Before
    public void setUp() {
        // Each test starts with fresh cache objects. The Paper store itself is not wiped here, so
        // the PaperCache test clears its own cache first.
        CacheHolder.releaseAll();
    }

    /**
     * Builds a new two-item list on every call: a folder with isDirectory and its type set, and a
     * file whose name holds a space. The equality checks compare two separate copies, so they rest
     * on FileInfo.equals.
     */
    private static List<FileInfo> folderList() {
        List<FileInfo> files = new ArrayList<>();
        FileInfo folder = new FileInfo("/sdcard/Docs/old", "old");
        folder.isDirectory = true;
        folder.setType("folder");
        files.add(folder);
        files.add(new FileInfo("/sdcard/Docs/a b.txt", "a b.txt"));
        return files;
    }

    @Test
    public void defaultCacheKeepsFolderListsUntilReleased() {
        String key = CacheHolder.buildUri("file", "/sdcard/Docs");
        FileInfoCache cache = CacheHolder.getDefault();
        cache.save(key, folderList());

        List<FileInfo> loaded = CacheHolder.getDefault().load(key);
        assertEquals(folderList(), loaded);
        // These fields are asserted directly as well, so a round trip that drops them fails even
        // if equals ignores them.
        assertTrue(loaded.get(0).isDirectory);
        assertEquals("folder", loaded.get(0).getType());

        CacheHolder.releaseAll();
        // releaseAll makes getDefault hand out a new instance and drops the saved key. A missing
        // key then loads as an empty list, not null.
        assertNotSame(cache, CacheHolder.getDefault());
        assertFalse(CacheHolder.getDefault().contains(key));
        assertTrue(CacheHolder.getDefault().load(key).isEmpty());
    }

    @Test
    public void cloudCachesKeepListsPerCloudAndClearOneCloud() {
        // Each cloud name has its own cache, so clearing DROPBOX must leave the ONE_DRIVE list in
        // place.
        Cache<Metadata> dropbox = CacheManager.getCache("DROPBOX");
        List<Metadata> folders = new ArrayList<>();
        folders.add(new FolderMetadata("Docs", "id:1"));
        dropbox.save("/", folders);
        Cache<FileOneDrive> oneDrive = CacheManager.getCache("ONE_DRIVE");
        FileOneDrive item = new FileOneDrive();
        item.id = "A1";
        item.folder = new Object();
        List<FileOneDrive> items = new ArrayList<>();
        items.add(item);
        oneDrive.save("root", items);

        assertEquals("Docs", dropbox.load("/").get(0).getName());
        CacheManager.clearCache("DROPBOX");
        assertFalse(dropbox.contains("/"));
        FileOneDrive kept = oneDrive.load("root").get(0);
        assertEquals("A1", kept.id);
        // The folder field was set to a plain Object and is only checked as non-null after
        // loading.
        assertNotNull(kept.folder);

        // Box items are kept as JSON and come back as new items
        Cache<BoxItem> box = CacheManager.getCache("BOX");
        BoxItem folder = BoxItem.createBoxItemFromJson("{\"type\":\"folder\",\"id\":\"Docs\",\"name\":\"Docs\"}");
        List<BoxItem> boxItems = new ArrayList<>();
        boxItems.add(folder);
        box.save("0", boxItems);
        BoxItem loaded = box.load("0").get(0);
        // Box items are rebuilt from stored JSON, so a different object with the same name and
        // type comes back.
        assertNotSame(folder, loaded);
        assertEquals("Docs", loaded.getName());
        assertEquals("folder", loaded.getType());
        CacheManager.clearCache("BOX");
        assertFalse(box.contains("0"));
    }

    @Test
    public void paperCacheTellsAnEmptyListFromAMissingOne() {
        PaperCache<FileInfo> cache = new PaperCache<>("GOOGLE_DRIVE");
        // Cleared first because the GOOGLE_DRIVE store may still hold entries from earlier runs.
        cache.clear();
        assertTrue(cache.load("/missing").isEmpty());
        assertFalse(cache.contains("/missing"));

        cache.save("/empty", new ArrayList<FileInfo>());
        // An empty saved list counts as present, unlike a key never saved, although load gives an
        // empty list for both.
        assertTrue(cache.contains("/empty"));

        // saving null keeps what was there
        cache.save("/Docs", folderList());
        cache.save("/Docs", null);
        assertEquals(2, cache.load("/Docs").size());

        cache.remove("/Docs");
        assertFalse(cache.contains("/Docs"));
        cache.clear();
        assertFalse(cache.contains("/empty"));
    }

    @Test
    public void memoryCacheGivesNullForAMissingKeyAndEmptiesOnClear() {
        MemoryCache<FileInfo> cache = new MemoryCache<>();
        // MemoryCache returns null for a missing key, where PaperCache returns an empty list.
        assertNull(cache.load("/Docs"));
        cache.save("/Docs", folderList());
        assertEquals(2, cache.load("/Docs").size());
        cache.clear();
        assertFalse(cache.contains("/Docs"));
    }

    @Test
    public void fileListHolderHandsOverOneListAndNeverNull() {
        List<FileInfo> files = folderList();
        // get takes no key and returns the very list handed to set.
        FileListHolder.set("image", files);
        assertSame(files, FileListHolder.get());
        FileListHolder.clear();
        // After clear, get gives an empty list rather than null.
        assertTrue(FileListHolder.get().isEmpty());
    }
}
