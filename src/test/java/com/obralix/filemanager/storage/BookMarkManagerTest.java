/*
 * Tests BookMarkManager against the database that BaseApplication opens at startup. The first
 * writes go through the application's shared manager, which is then closed; a new BookMarkManager
 * on the same context must see the same data, showing that it persists. The bookmark test covers
 * the add toast, path lookup that ignores case, counting only bookmarks whose file exists, moving
 * a bookmark by its stored id, and removing it by id or by path. The app-data test shows that
 * saving the same package twice keeps the latest label.
 */
package com.obralix.filemanager.storage;

import android.content.Context;

import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The app (BaseApplication) opens the bookmark database and Paper at start.
@RunWith(RobolectricTestRunner.class)
public class BookMarkManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates a FileInfo whose name is the last segment of the path. No idFileMark is set here;
     * tests that need one assign it explicitly.
     */
    private static FileInfo file(String path) {
        return new FileInfo(path, new File(path).getName());
    }

    @Test
    public void bookmarksAreAddedListedRemovedAndSurviveReopening() throws Exception {
        // A real file is created so that exactly one of the two bookmarks points at something that
        // exists. /sdcard/Docs does not, which makes the count 1 of 2.
        File existing = new File(context.getFilesDir(), "song.mp3");
        assertTrue(existing.createNewFile());
        BookMarkManager manager = BaseApplication.getInstance().getManager();
        manager.addBookMark(file(existing.getPath()));
        assertEquals(context.getString(R.string.msg_save_favorites), ShadowToast.getTextOfLatestToast());
        manager.addBookMark(file("/sdcard/Docs"));
        // The shared manager is closed before a second one is opened, so the second one must read
        // what was stored.
        manager.close();

        BookMarkManager reopened = new BookMarkManager(context);
        assertEquals(2, reopened.getFavoriteQuery().list().size());
        // paths match ignoring case; only bookmarks whose file exists are counted
        assertTrue(reopened.isBookMarked("/SDCARD/docs"));
        assertEquals(1, reopened.countExistingBookMarks());

        // a moved file keeps its bookmark under the new path
        FileInfo moved = file("/sdcard/Books");
        // The record keeps the id it had under the old path but takes the new path. Afterwards
        // only /sdcard/Books matches.
        moved.idFileMark = reopened.getBookMarkId("/sdcard/Docs");
        reopened.updateBookMark(moved);
        assertFalse(reopened.isBookMarked("/sdcard/Docs"));
        assertTrue(reopened.isBookMarked("/sdcard/Books"));

        // removed by stored id, or looked up by path when there is none
        FileInfo byPath = file(existing.getPath());
        reopened.removeBookMarks(Arrays.asList(moved, byPath));
        assertTrue(reopened.getFavoriteQuery().list().isEmpty());
        // getBookMarkId returns -1 once no bookmark exists for the path.
        assertEquals(-1, reopened.getBookMarkId("/sdcard/Books"));
    }

    @Test
    public void appDataIsRecordedPerPackageAndSurvivesReopening() {
        BookMarkManager manager = new BookMarkManager(context);
        // A successful save returns something other than -1. The second save for the same package
        // replaces the label rather than adding a second entry.
        assertTrue(manager.saveAppData("com.example.notes", "Notes") != -1);
        manager.saveAppData("com.example.notes", "Notes Plus");
        manager.close();

        BookMarkManager reopened = new BookMarkManager(context);
        assertEquals("Notes Plus", reopened.getAppData("com.example.notes").getData());
        // A package that was never saved gives null.
        assertNull(reopened.getAppData("com.example.other"));
    }
}
