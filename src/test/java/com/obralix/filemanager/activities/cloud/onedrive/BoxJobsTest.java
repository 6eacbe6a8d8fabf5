package com.obralix.filemanager.activities.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanager.cache.BoxCache;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.cloud.BoxManager;
import com.obralix.filemanager.util.AppSettings2;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 9's jobs on Box, kept in the local Box folder (<files dir>/box).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    private File root;
    private BoxManager manager;
    private List<String> listed;
    private int reloads;

    @Before
    public void setUp() {
        root = new File(app().getFilesDir(), "box");
        root.mkdirs();
        CacheManager.clearCache("BOX");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new BoxManager(activity, null, new CloudEntriesListener() {
            @Override
            public void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items) {
                listed = new ArrayList<>();
                for (BoxItem item : items) listed.add(item.getName());
            }

            @Override
            public void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> entries) {
            }

            @Override
            public void reload(boolean force) {
                reloads++;
            }
        }, CacheManager.getCache("BOX"));
    }

    private void signedIn() {
        Prefs.put(app(), "BOX_LOCAL_USER", "local");
    }

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private String accountText(ViewGroup accounts) {
        return ((TextView) accounts.getChildAt(3).findViewById(R.id.tv_cloud_account)).getText().toString();
    }

    @Test
    public void signInWithTheLocalAccountThenSignOut() throws Exception {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup accounts = activity.findViewById(R.id.ll_cloud_accounts);
        accounts.getChildAt(3).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).equals("Local account\n" + root.getPath()));

        accounts.getChildAt(3).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).isEmpty());
        assertEquals("", Prefs.get(activity, "BOX_LOCAL_USER", ""));
    }

    @Test
    public void browseListsAFolderAndServesTheCacheOnAFirstLoad() throws Exception {
        signedIn();
        write(new File(root, "Docs/a.txt"), "A");
        write(new File(root, "b.txt"), "B");
        assertTrue(new BoxCache().load("0").isEmpty());

        manager.loadFolder("0", true);
        waitFor(() -> Arrays.asList("Docs", "b.txt").equals(listed));
        manager.loadFolder("Docs", true);
        waitFor(() -> Collections.singletonList("a.txt").equals(listed));

        write(new File(root, "c.txt"), "C");
        manager.loadFolder("0", true);
        assertEquals(Arrays.asList("Docs", "b.txt"), listed);
        manager.loadFolder("0", false);
        waitFor(() -> listed.size() == 3);
    }

    @Test
    public void createRenameCopyMoveAndDelete() throws Exception {
        signedIn();
        write(new File(root, "note.txt"), "N");
        new File(root, "Target").mkdir();

        manager.createFolder("0", "New");
        waitFor(() -> reloads == 1);
        assertTrue(new File(root, "New").isDirectory());
        manager.createFolder("0", "New");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.message_create_folder_failed), ShadowToast.getTextOfLatestToast());

        manager.renameItem(new BoxFile("note.txt", "note.txt"), "renamed.txt");
        manager.copyItems("Target", Collections.<BoxItem>singletonList(new BoxFile("renamed.txt", "renamed.txt")));
        manager.moveItems("Target", Collections.<BoxItem>singletonList(new BoxFolder("New", "New")));
        waitFor(() -> reloads == 4);
        assertEquals("N", read(new File(root, "Target/renamed.txt")));
        assertTrue(new File(root, "renamed.txt").exists());
        assertTrue(new File(root, "Target/New").isDirectory() && !new File(root, "New").exists());

        manager.deleteItems(Arrays.<BoxItem>asList(new BoxFile("renamed.txt", "renamed.txt"), new BoxFolder("Target", "Target")));
        waitFor(() -> reloads == 5);
        assertEquals(0, root.list().length);
    }

    @Test
    public void downloadOneFileToItsCacheAndSeveralToTheDownloadFolder() throws Exception {
        signedIn();
        write(new File(root, "one.txt"), "first");
        write(new File(root, "two.txt"), "second");

        BoxFile one = new BoxFile("one.txt", "one.txt");
        manager.download(one, "");
        runTransfer();
        assertEquals("first", read(new File(manager.getLocalPath(one))));

        manager.downloadFiles(Arrays.asList(one, new BoxFile("two.txt", "two.txt")));
        runTransfer();
        File folder = new File(AppSettings2.getCloudDownloadPath(app()));
        assertEquals("first", read(new File(folder, "one.txt")));
        assertEquals("second", read(new File(folder, "two.txt")));
    }

    @Test
    public void uploadPutsLocalFilesIntoTheFolderAndAnExistingNameFails() throws Exception {
        signedIn();
        new File(root, "Up").mkdir();
        File local = write(new File(Files.createTempDirectory("local").toFile(), "up.txt"), "uploaded");

        manager.uploadFiles("Up", Collections.singletonList(local.getPath()));
        runTransfer();
        assertEquals("uploaded", read(new File(root, "Up/up.txt")));
        assertEquals(app().getString(R.string.txt_upload_success), ShadowToast.getTextOfLatestToast());

        manager.uploadFiles("Up", Collections.singletonList(local.getPath()));
        runTransfer();
        assertEquals(app().getString(R.string.txt_upload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textEditorSavesABoxFileBack() throws Exception {
        signedIn();
        write(new File(root, "Docs/memo.txt"), "old");
        File copy = write(new File(Files.createTempDirectory("copy").toFile(), "memo.txt"), "old");
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                new Intent("ACTION_EDIT_CLOUD_FILE").putExtra("CLOUD_TYPE", "BOX")
                        .putExtra("CLOUD_PATH_ID", "Docs/memo.txt").putExtra("CLOUD_FILE_NAME", "memo.txt")
                        .putExtra("PATH_TEXT", copy.getPath())).setup().get();
        android.widget.EditText content = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> content.getVisibility() == android.view.View.VISIBLE);
        org.robolectric.Shadows.shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        content.setText("new");
        org.robolectric.Shadows.shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        waitFor(() -> {
            try {
                return "new".equals(read(new File(root, "Docs/memo.txt")));
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(new File(root, "memo.txt").exists());
    }
}
