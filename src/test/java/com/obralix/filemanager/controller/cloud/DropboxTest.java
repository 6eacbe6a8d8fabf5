package com.obralix.filemanager.controller.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.activities.cloud.CloudCallback;
import com.obralix.filemanager.activities.cloud.CloudEntriesListener;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.models.UserAccount;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdropbox.LocalDropboxServer;
import com.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Dropbox jobs against the local Dropbox server on 127.0.0.1, through DropboxManager and the
 * served SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File root;
    LocalDropboxServer server;
    Activity activity;
    DropboxManager manager;
    UserAccount account;
    String listedPath;
    boolean listFailed;
    List<Metadata> entries;
    int reloads;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        server = new LocalDropboxServer(root, "Ann Lee", "ann@example.com").start(0);
        System.setProperty("dropbox.host", server.address());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DropboxManager(activity, new CloudCallback() {
            public void onLoginSuccess(UserAccount userAccount) {
                account = userAccount;
            }

            public void onLoginFailed() {
            }
        }, new CloudEntriesListener() {
            public void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> list) {
                listedPath = path;
                listFailed = isFirstLoad;
                entries = list;
            }

            public void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items) {
            }

            public void reload(boolean force) {
                reloads++;
            }
        }, CacheManager.getCache("DROPBOX"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("dropbox.host");
    }

    // ---- helpers ----

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the activity an intent resolves to, as the system would. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(Intent intent) throws Exception {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), intent).setup();
    }

    /** Signs the local account in through the server's sign-in page, as a stored session. */
    String signIn() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("http://" + server.address() + "/1/connect?k=key&state=s").openConnection();
        page.setInstanceFollowRedirects(false);
        String token = page.getHeaderField("Location").replaceAll(".*oauth_token_secret=([^&]*).*", "$1");
        Prefs.put(activity, "dropbox-access-token", token);
        manager.initClient(token);
        return token;
    }

    File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The Dropbox row of the cloud screen's account list. */
    static View dropboxRow(Activity screen) {
        return ((ViewGroup) screen.findViewById(R.id.ll_cloud_accounts)).getChildAt(1);
    }

    static String shownAccount(Activity screen) {
        return ((TextView) dropboxRow(screen).findViewById(R.id.tv_cloud_account)).getText().toString();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Metadata m : entries) names.add(m.getName());
        return names;
    }

    /** Starts every service the app asked for, as the system would; true when none is left. */
    boolean serve() {
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(activity.getPackageManager()
                        .resolveService(intent, 0).serviceInfo.name).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    void browse(String path) throws Exception {
        entries = null;
        assertTrue(manager.loadFolder(path, false));
        waitFor(() -> entries != null);
    }

    // ---- jobs ----

    @Test
    public void signInShowsAccountAndSignOutRevokesToken() throws Exception {
        ActivityController<CloudActivity> screen = Robolectric.buildActivity(CloudActivity.class).setup();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        dropboxRow(screen.get()).findViewById(R.id.bt_cloud_sign).performClick();
        ActivityController<Activity> auth = launch(shadowOf(screen.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // AuthActivity opens the sign-in page, which answers back to AuthActivity
        ActivityController<Activity> page = launch(shadowOf(auth.get()).getNextStartedActivity());
        Intent[] answer = new Intent[1];
        waitFor(() -> (answer[0] = shadowOf(page.get()).getNextStartedActivity()) != null);
        auth.newIntent(answer[0]);
        screen.pause().resume();

        waitFor(() -> "Ann Lee\nann@example.com".equals(shownAccount(screen.get())));
        String token = Prefs.get(activity, "dropbox-access-token", "");

        dropboxRow(screen.get()).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> CloudClient.getClient() == null);
        assertEquals("", shownAccount(screen.get()));
        assertEquals("", Prefs.get(activity, "dropbox-access-token", ""));
        CloudClient.init(activity, token);
        try {
            CloudClient.getClient().users().getCurrentAccount();
            assertTrue("revoked token still works", false);
        } catch (InvalidAccessTokenException expected) {
        }
    }

    @Test
    public void browsesFolders() throws Exception {
        signIn();
        write("Docs/a.txt", "a");
        write("b.txt", "b");
        browse("");
        assertEquals(Arrays.asList("Docs", "b.txt"), names());
        browse("/docs");
        assertEquals("/docs", listedPath);
        assertEquals(Arrays.asList("a.txt"), names());
    }

    @Test
    public void createsFolder() throws Exception {
        signIn();
        new File(root, "Docs").mkdir();
        manager.createFolder("/Docs", "New");
        waitFor(() -> reloads == 1);
        assertTrue(new File(root, "Docs/New").isDirectory());
    }

    @Test
    public void renames() throws Exception {
        signIn();
        write("Docs/a.txt", "a");
        manager.renameItem("/Docs/a.txt", "b.txt");
        waitFor(() -> reloads == 1);
        assertEquals("a", read(new File(root, "Docs/b.txt")));
        assertFalse(new File(root, "Docs/a.txt").exists());
    }

    @Test
    public void deletes() throws Exception {
        signIn();
        write("Docs/a.txt", "a");
        write("b.txt", "b");
        manager.deleteItems(new String[]{"/Docs", "/b.txt"});
        waitFor(() -> reloads == 1);
        assertEquals(0, root.list().length);
    }

    @Test
    public void copies() throws Exception {
        signIn();
        write("Docs/a.txt", "a");
        new File(root, "Backup").mkdir();
        manager.copyItems("/Backup", Arrays.asList("/Docs"));
        waitFor(() -> reloads == 1);
        assertTrue(new File(root, "Backup/Docs/a.txt").isFile());
        assertTrue(new File(root, "Docs/a.txt").isFile());
    }

    @Test
    public void moves() throws Exception {
        signIn();
        write("Docs/a.txt", "a");
        write("b.txt", "b");
        manager.moveItems("/Docs", Arrays.asList("/b.txt"));
        waitFor(() -> reloads == 1);
        assertTrue(new File(root, "Docs/b.txt").isFile());
        assertFalse(new File(root, "b.txt").exists());
    }

    @Test
    public void downloadsSeveralFiles() throws Exception {
        signIn();
        write("Docs/a.txt", "A");
        write("Docs/b.txt", "B");
        browse("/docs");
        List<FileMetadata> files = new ArrayList<>();
        for (Metadata m : entries) files.add((FileMetadata) m);
        manager.downloadFiles(files);
        File folder = new File(AppSettings.getCloudDownloadPath(activity));
        waitFor(() -> serve() && "B".equals(read(new File(folder, "b.txt"))));
        assertEquals("A", read(new File(folder, "a.txt")));
    }

    @Test
    public void uploadsFilesAndRefreshesTheList() throws Exception {
        signIn();
        new File(root, "Docs").mkdir();
        File local = tmp.newFile("up.txt");
        Files.write(local.toPath(), "up".getBytes(StandardCharsets.UTF_8));
        List<Intent> refreshes = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(CloudTransferQueue.RECEIVER_REFRESH_LIST_FILE_CLOUD));
        manager.uploadFiles("/Docs", Arrays.asList(local.getPath()));
        waitFor(() -> serve() && !refreshes.isEmpty());
        assertEquals("up", read(new File(root, "Docs/up.txt")));
        assertTrue(refreshes.get(0).hasExtra("REFRESH_LIST_FILE"));
    }

    @Test
    public void editorSavesBackIntoTheFilesFolder() throws Exception {
        signIn();
        write("Notes/a.txt", "old");
        browse("/notes");
        FileMetadata file = (FileMetadata) entries.get(0);
        File local = new File(manager.getLocalPath(file));
        Files.write(local.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Intent edit = new Intent(activity, TextEditorActivity.class).setAction("ACTION_EDIT_CLOUD_FILE")
                .putExtra("CLOUD_TYPE", "DROPBOX").putExtra("CLOUD_PATH_ID", file.getId())
                .putExtra("CLOUD_FILE_NAME", file.getName()).putExtra("CLOUD_PARENT_PATH_ID", "/Notes")
                .putExtra("PATH_TEXT", local.getPath());
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        EditText text = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> "old".equals(text.getText().toString()));
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        text.setText("new");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        waitFor(() -> "new".equals(read(new File(root, "Notes/a.txt"))));
        assertFalse(new File(root, "a.txt").exists());
    }

    // ---- rules ----

    @Test
    public void listingFollowsPagesAndReportsFailureAsEmpty() throws Exception {
        signIn();
        server.pageSize = 2;
        for (String n : new String[]{"1", "2", "3", "4", "5"}) write(n, n);
        browse("");
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), names());
        assertFalse(listFailed);

        browse("/missing");
        assertTrue(listFailed);
        assertTrue(entries.isEmpty());
    }

    @Test
    public void failedActionsLeaveTheListAlone() throws Exception {
        signIn();
        write("a.txt", "a");
        write("Docs/a.txt", "old");
        manager.copyItems("/Docs", Arrays.asList("/a.txt"));
        manager.renameItem("/missing.txt", "x.txt");
        manager.createFolder("", "Docs");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(0, reloads);
        assertEquals("old", read(new File(root, "Docs/a.txt")));
    }

    @Test
    public void fetchAccountRunsOnlyAfterStartLogin() throws Exception {
        signIn();
        manager.fetchAccount();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
