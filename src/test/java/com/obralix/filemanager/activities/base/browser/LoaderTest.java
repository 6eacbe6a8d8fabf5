/*
 * Checks that FileNavigator picks a loader class from the type of the FileInfo it navigates to,
 * and that loaders list the expected files. The cases are a plain folder under sort, hidden-file
 * and paging settings, media categories backed by a fake MediaStore provider, and bookmarks. setUp
 * releases CacheHolder and registers FakeMediaStore under the "media" authority. It then builds a
 * navigator whose view callbacks record shown names and set loaded. open clears loaded, navigates,
 * and sleeps and idles the main looper until a callback sets it again. write is shared with
 * FileBrowserTest for creating files of a given size.
 */
package com.obralix.filemanager.activities.base.browser;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obralix.filemanager.activities.main.apps.loader.ApkFileLoader;
import com.obralix.filemanager.activities.main.audio.loader.AudioFileLoader;
import com.obralix.filemanager.activities.main.compress.loader.CompressFileLoader;
import com.obralix.filemanager.activities.main.document.loader.DocumentFileLoader;
import com.obralix.filemanager.activities.main.favorite.loader.FavoriteFileLoader;
import com.obralix.filemanager.activities.main.favorite.loader.FavoritePickLoader;
import com.obralix.filemanager.activities.main.files.loader.GeneralFileLoader;
import com.obralix.filemanager.activities.main.image.loader.ImageFileLoader;
import com.obralix.filemanager.activities.main.largefile.loader.LargeFileLoader;
import com.obralix.filemanager.activities.main.recent.loader.RecentFileLoader;
import com.obralix.filemanager.activities.main.video.loader.VideoFileLoader;
import com.obralix.filemanager.cache.CacheHolder;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.recyclebin.RecycleBinLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * FileNavigator picks the loader by FileInfo type; each loader lists its kind of files.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
    private Context context;
    private File root;
    /**
     * Files added here are the only media entries the category loaders can find in these tests.
     */
    private FakeMediaStore mediaStore;
    /**
     * Names the navigator last displayed. refreshFiles and showMessage replace the list; showFiles
     * appends a further page to it.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Set only by refreshFiles or showMessage; open waits on it, so a load that only called
     * showFiles would not end the wait.
     */
    private boolean loaded;
    private FileNavigator navigator;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Releases anything held in CacheHolder, so each test lists the files it writes itself.
        CacheHolder.releaseAll();
        root = Environment.getExternalStorageDirectory();
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        navigator = new FileNavigator(context, new FileListView() {
            public void setTitle(String title) {
            }

            // A full listing replaces what was shown and marks the load finished.
            public void refreshFiles(List<FileInfo> files) {
                shown.clear();
                for (FileInfo f : files) shown.add(f.getName());
                loaded = true;
            }

            // A message counts as a finished load with nothing shown.
            public void showMessage(String message) {
                shown.clear();
                loaded = true;
            }

            // Appends a further page without touching loaded.
            public void showFiles(List<FileInfo> files) {
                for (FileInfo f : files) shown.add(f.getName());
            }

            public void showLoading() {
            }
        });
    }

    /**
     * Creates missing parent folders and writes the given number of zero bytes, so the file's
     * length equals bytes. Returns the file so callers can keep it.
     */
    static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private List<String> open(FileInfo info) throws InterruptedException {
        loaded = false;
        navigator.navigateTo(info, true);
        // Up to 1000 rounds of a 10 ms sleep plus a main-looper run, about ten seconds, so
        // background loading can post its result back.
        for (int i = 0; i < 1000 && !loaded; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The failure message names the type whose load never finished.
        assertTrue("loaded " + info.getType(), loaded);
        // A copy, since the next load clears and refills shown.
        return new ArrayList<>(shown);
    }

    @Test
    public void eachLocationGetsTheLoaderOfItsType() throws Exception {
        List<FileInfo> infos = Arrays.asList(GeneralFileLoader.createInternalInfo(context), GeneralFileLoader.createDownloadsInfo(),
                GeneralFileLoader.createPathInfo(context, root.getPath()), ImageFileLoader.createRootInfo(context),
                VideoFileLoader.createRootInfo(context), AudioFileLoader.createRootInfo(context), DocumentFileLoader.createRootInfo(context),
                ApkFileLoader.createRootInfo(context), CompressFileLoader.createRootInfo(context), LargeFileLoader.createRootInfo(),
                RecentFileLoader.createRootInfo(), FavoriteFileLoader.createRootInfo(context), FavoritePickLoader.create(context),
                RecycleBinLoader.createRootInfo(context));
        List<Class<?>> loaders = Arrays.asList(GeneralFileLoader.class, GeneralFileLoader.class, GeneralFileLoader.class,
                ImageFileLoader.class, VideoFileLoader.class, AudioFileLoader.class, DocumentFileLoader.class, ApkFileLoader.class,
                CompressFileLoader.class, LargeFileLoader.class, RecentFileLoader.class, FavoriteFileLoader.class,
                FavoritePickLoader.class, RecycleBinLoader.class);
        for (int i = 0; i < infos.size(); i++) {
            open(infos.get(i));
            // getLoader reflects the last navigation, so it is read right after each open.
            assertEquals(loaders.get(i), navigator.getLoader().getClass());
            assertEquals(infos.get(i).getType(), navigator.getCurrentType());
        }
    }

    @Test
    public void folderIsSortedWithFoldersFirstHiddenPerSettingAndPaged() throws Exception {
        File dir = new File(root, "sorted");
        write(new File(dir, "b.txt"), 30);
        write(new File(dir, "a.txt"), 20);
        write(new File(dir, "c.txt"), 10);
        write(new File(dir, ".hidden"), 1);
        // zsub would sort last by name yet is listed first, which shows folders precede files
        // whatever their names.
        new File(dir, "zsub").mkdirs();
        FileInfo info = GeneralFileLoader.createPathInfo(context, dir.getPath());
        assertEquals(Arrays.asList("zsub", "a.txt", "b.txt", "c.txt"), open(info));

        // commit writes at once, so the next load already reads these settings.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_SORT_TYPE", "SIZE")
                .putBoolean("KEY_ASCENDING", false).putBoolean("show_hidden_files", true).commit();
        assertEquals(Arrays.asList("zsub", "b.txt", "a.txt", "c.txt", ".hidden"), open(info));

        File big = new File(root, "big");
        for (int i = 0; i < 150; i++) write(new File(big, String.format("f%03d", i)), 1);
        assertEquals(100, open(GeneralFileLoader.createPathInfo(context, big.getPath())).size());
        // shown is checked right after without idling, so this test requires loadMore to append
        // the remaining 50 before it returns.
        navigator.getLoader().loadMore();
        assertEquals(150, shown.size());
        assertEquals(150, navigator.getFiles().size());
        assertFalse(navigator.getLoader().canLoadMore());
    }

    @Test
    public void categoriesListTheirFilesFromMediaStore() throws Exception {
        File doc = write(new File(root, "Docs/report.pdf"), 5);
        File zip = write(new File(root, "Docs/pack.zip"), 5);
        // 11 MiB, far larger than the 5-byte files, and the only entry the large-files list is
        // expected to show.
        File large = write(new File(root, "Movies/film.mp4"), 11 * 1024 * 1024);
        File photo = write(new File(root, "DCIM/cam/p1.jpg"), 5);
        File shot = write(new File(root, "Pictures/s1.png"), 5);
        File hidden = write(new File(root, ".thumbs/t.jpg"), 5);
        File old = write(new File(root, "Docs/old.txt"), 5);
        // Backdated 90 days, so the recent list must leave it out even though the documents list
        // includes it.
        old.setLastModified(System.currentTimeMillis() - 90L * 24 * 3600 * 1000);
        for (File f : new File[]{doc, zip, old}) mediaStore.add(f, 0);
        mediaStore.add(large, 3);
        for (File f : new File[]{photo, shot, hidden}) mediaStore.add(f, 1);

        assertEquals(Arrays.asList("report.pdf", "old.txt"), open(DocumentFileLoader.createRootInfo(context)));
        assertEquals(Arrays.asList("pack.zip"), open(CompressFileLoader.createRootInfo(context)));
        assertEquals(Arrays.asList("film.mp4"), open(LargeFileLoader.createRootInfo()));
        assertFalse(open(RecentFileLoader.createRootInfo()).contains("old.txt"));
        // Videos are listed by folder, so the single video yields the single entry Movies.
        assertEquals(Arrays.asList("Movies"), open(VideoFileLoader.createRootInfo(context)));

        // images: one entry per folder in the grouped view, every image in the all-files view
        List<String> groups = open(ImageFileLoader.createRootInfo(context));
        // Sorted because group order is not asserted. The hidden .thumbs folder yields no group.
        groups.sort(null);
        assertEquals(Arrays.asList("Pictures", "cam"), groups);
        // A folder FileInfo typed image opens only the images inside that folder.
        FileInfo camFolder = new FileInfo(photo.getParent(), "cam");
        camFolder.setType("image");
        assertEquals(Arrays.asList("p1.jpg"), open(camFolder));
        // Turning grouping off and clearing the loader's cache makes the next load list image
        // files rather than folders, and .thumbs/t.jpg still stays out.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("GROUP_MEDIA_VIEW", false).commit();
        navigator.getLoader().clearCache();
        List<String> all = open(ImageFileLoader.createRootInfo(context));
        all.sort(null);
        assertEquals(Arrays.asList("p1.jpg", "s1.png"), all);
    }

    @Test
    public void favoritesListExistingBookmarks() throws Exception {
        File kept = write(new File(root, "Music/song.mp3"), 3);
        BaseApplication.getInstance().getManager().addBookMark(new FileInfo(kept.getPath(), kept.getName()));
        BaseApplication.getInstance().getManager().addBookMark(new FileInfo(root + "/gone.txt", "gone.txt"));
        assertEquals(Arrays.asList("song.mp3"), open(FavoriteFileLoader.createRootInfo(context)));
        assertTrue(navigator.getFiles().get(0).idFileMark != -1);
    }
}
