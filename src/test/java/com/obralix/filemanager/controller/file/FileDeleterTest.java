/*
 * Runs FileDeleter's copy, move, delete, zip and extract calls on real files under the Robolectric
 * external storage folder. Each result is checked through FileResult and by reading the files
 * back. Tests build their inputs on disk first, either with write or by writing an archive by
 * hand. Within a test, later engine calls work on the tree that earlier ones left. The shared
 * context is passed to every call, and the failed extraction check compares the returned message
 * with a string resource.
 */
package com.obralix.filemanager.controller.file;

import android.content.Context;
import android.os.Environment;

import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The local file engine (copy, move, delete, zip, extract).
 */
@RunWith(RobolectricTestRunner.class)
public class FileDeleterTest {
    /**
     * Passed to every engine call; the failure message check also reads a string resource through
     * it.
     */
    private Context context;
    private File root;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Base for every path in these tests; write creates any missing folders below it.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates missing parent folders first, so nested paths like src/dir/inner.txt can be written
     * in one call. It returns the same file so the result can go straight into an engine call.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs as one chain: src is copied, then moved away, then deleted, so each step depends on the
     * tree the step before left.
     */
    @Test
    public void copyKeepsExistingNamesMoveAndDeleteWorkOnFolders() throws Exception {
        File src = write(new File(root, "src/a.txt"), "new");
        write(new File(root, "src/dir/inner.txt"), "inner");
        File dest = new File(root, "dest");
        write(new File(dest, "a.txt"), "old");
        FileDeleter engine = new FileDeleter();

        // dest already holds a.txt with old, so the copy must keep that file and write its bytes
        // under the numbered name a (1).txt.
        assertTrue(engine.copyFile(context, src, dest.getPath()).isSuccess());
        assertEquals("old", read(new File(dest, "a.txt")));
        assertEquals("new", read(new File(dest, "a (1).txt")));
        // The folder lands inside dest under its own name, dir, together with its contents.
        assertTrue(engine.copyFolder(context, new File(root, "src/dir").getPath(), dest.getPath(), "image").isSuccess());
        assertEquals("inner", read(new File(dest, "dir/inner.txt")));
        // The expected 11 bytes are old (3) and new (3) from the two a files plus inner (5) from
        // dir/inner.txt; the dir folder itself adds nothing.
        assertEquals(3 + 3 + 5, FileDeleter.calculateSize(dest.getPath()));

        // The target path is taken as a parent folder, so src ends up as moved/src with its whole
        // subtree, and the source path is gone afterwards.
        assertTrue(engine.moveFile(context, new File(root, "src"), new File(root, "moved").getPath()).isSuccess());
        assertFalse(new File(root, "src").exists());
        assertEquals("inner", read(new File(root, "moved/src/dir/inner.txt")));

        // Removes the whole moved tree, files and subfolders included.
        FileResult deleted = engine.deleteFile(context, new File(root, "moved"));
        assertTrue(deleted.isSuccess());
        assertFalse(new File(root, "moved").exists());
        // A second delete of the now missing path reports failure.
        assertFalse(engine.deleteFile(context, new File(root, "moved")).isSuccess());

        FileDeleter cancelled = new FileDeleter();
        // The listener cancels on the first progress report it gets, so the copy is stopped
        // partway.
        cancelled.setProgressListener(percent -> cancelled.cancel());
        // 200,000 NUL chars encode to 200,000 bytes in UTF-8, enough for a progress report to
        // arrive before the copy ends.
        File big = write(new File(root, "big.bin"), new String(new char[200_000]));
        assertFalse(cancelled.copyFile(context, big, dest.getPath()).isSuccess());
        // A cancelled copy leaves no partial file behind in the target.
        assertFalse(new File(dest, "big.bin").exists());
    }

    /**
     * Entry names are relative to each source's parent folder, so the archive root holds a.txt and
     * docs rather than full storage paths.
     */
    @Test
    public void zipHoldsFilesAndFoldersAndExtractRestoresThem() throws Exception {
        File a = write(new File(root, "z/a.txt"), "A");
        write(new File(root, "z/docs/b.txt"), "B");
        File zip = new File(root, "z/out.zip");
        FileDeleter engine = new FileDeleter();
        assertTrue(engine.zipFiles(context, Arrays.asList(a.getPath(), new File(root, "z/docs").getPath()), zip.getPath()).isSuccess());

        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.add(e.getName());
        }
        // Order counts: the folder gets its own entry ending in a slash, before the files inside
        // it.
        assertEquals(Arrays.asList("a.txt", "docs/", "docs/b.txt"), entries);

        File target = new File(root, "z/out");
        // The target does not exist yet; extraction creates it and rebuilds docs/b.txt from the
        // entry path.
        assertTrue(engine.extractFile(context, zip.getPath(), target.getPath()).isSuccess());
        assertEquals("A", read(new File(target, "a.txt")));
        assertEquals("B", read(new File(target, "docs/b.txt")));
    }

    @Test
    public void extractKeepsEntriesInsideTheTargetAndFailsOnBrokenArchives() throws Exception {
        File zip = new File(root, "evil.zip");
        // Written by hand because the entry name ../escaped.txt would resolve one level above the
        // target folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes());
            out.closeEntry();
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write("y".getBytes());
            out.closeEntry();
        }
        FileDeleter engine = new FileDeleter();
        // The run still succeeds as a whole, and the bad entry does not stop the good one after
        // it.
        assertTrue(engine.extractFile(context, zip.getPath(), new File(root, "evil").getPath()).isSuccess());
        // root is where ../escaped.txt would land from root/evil, so this checks that nothing was
        // written outside the target.
        assertFalse(new File(root, "escaped.txt").exists());
        assertTrue(new File(root, "evil/ok.txt").exists());

        // A missing archive fails, and the returned message is the localized extract failure text.
        FileResult broken = engine.extractFile(context, new File(root, "missing.zip").getPath(), new File(root, "bad").getPath());
        assertFalse(broken.isSuccess());
        assertEquals(context.getString(R.string.message_extract_failed), broken.getMessage());
    }
}
