/*
 * Drives the Dropbox side of the cloud screen under Robolectric against a LocalDropboxServer
 * backed by a temporary folder. Each test writes files into that folder and stores a session with
 * signedIn, or goes through the real sign-in. It then opens the Dropbox row with open(1, items),
 * acts through the fragment or its dialogs, and checks both the folder's files and the adapter.
 * The server is started for each test, and its address reaches the client through the dropbox.host
 * system property, which tearDown clears after stopping the server. Transfers run only when a test
 * calls runTransfer or the download helpers.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.InvalidAccessTokenException;
import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.controller.cloud.DropboxManager;
import com.obralix.filemanager.controller.dropbox.CloudClient;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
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
import java.util.Arrays;
import java.util.Collections;

/**
 * Issue 8's jobs on Dropbox, from the cloud screen, against the local Dropbox server on 127.0.0.1
 * and the served SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Holds the server's root folder and local upload sources; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File root;
    LocalDropboxServer server;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        // The address is read back from the started server rather than fixed, and published as
        // dropbox.host for the client to use.
        server = new LocalDropboxServer(root, "Ann Lee", "ann@example.com").start(0);
        System.setProperty("dropbox.host", server.address());
    }

    @After
    public void tearDown() {
        // The progress dialog is hidden through a static helper, so one left open by a test is
        // closed before the next test.
        FileUtils.hideProgressDialog();
        server.stop();
        System.clearProperty("dropbox.host");
    }

    /** Starts the activity an intent resolves to, as the system would. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch(Intent intent) throws Exception {
        // The handling activity, such as the auth activity or the sign-in page, is found through
        // the package manager rather than named in the test.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), intent).setup();
    }

    /** The local account signed in through the server's sign-in page, as a stored session. */
    void signedIn() throws Exception {
        // Redirects are turned off so the Location header, which carries the token, can be read
        // instead of followed.
        HttpURLConnection page = (HttpURLConnection) new URL("http://" + server.address() + "/1/connect?k=key&state=s").openConnection();
        page.setInstanceFollowRedirects(false);
        // The regex keeps only the oauth_token_secret value from the redirect, and it is stored as
        // the access token the app reads.
        Prefs.put(app(), "dropbox-access-token", page.getHeaderField("Location").replaceAll(".*oauth_token_secret=([^&]*).*", "$1"));
        Prefs.put(app(), "CLOUD_ACCOUNT_NAME_DROPBOX", "Ann Lee");
        Prefs.put(app(), "CLOUD_ACCOUNT_EMAIL_DROPBOX", "ann@example.com");
    }

    File write(String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Row 1 of the accounts list is Dropbox, which is why every open call below uses row 1;
     * openDrive uses row 0.
     */
    static View dropboxRow(Activity screen) {
        return ((ViewGroup) screen.findViewById(R.id.ll_cloud_accounts)).getChildAt(1);
    }

    /**
     * Signed in, this reads name and email on two lines; signed out, it is empty.
     */
    static String shownAccount(Activity screen) {
        return ((TextView) dropboxRow(screen).findViewById(R.id.tv_cloud_account)).getText().toString();
    }

    // ---- jobs ----

    @Test
    public void signInShowsAccountAndBrowserThenSignOutRevokesToken() throws Exception {
        ActivityController<CloudActivity> screen = Robolectric.buildActivity(CloudActivity.class).setup();
        // Unlike the wait in open, this assumes the screen has shown a dialog, since
        // getLatestDialog is dereferenced directly.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        dropboxRow(screen.get()).findViewById(R.id.bt_cloud_sign).performClick();
        // Robolectric only records startActivity calls, so each started screen is launched by
        // hand.
        ActivityController<Activity> auth = launch(shadowOf(screen.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // AuthActivity opens the sign-in page, which answers back to AuthActivity
        ActivityController<Activity> page = launch(shadowOf(auth.get()).getNextStartedActivity());
        Intent[] answer = new Intent[1];
        waitFor(() -> (answer[0] = shadowOf(page.get()).getNextStartedActivity()) != null);
        // The page's answer goes back to the auth activity as a new intent, and the cloud screen
        // is cycled through pause and resume as when returning from sign-in.
        auth.newIntent(answer[0]);
        screen.pause().resume();

        waitFor(() -> "Ann Lee\nann@example.com".equals(shownAccount(screen.get())));
        waitFor(() -> fragment(screen.get()) instanceof DropboxFragment && fragment(screen.get()).adapter != null);
        // The token is kept before sign-out so it can be tried again afterwards.
        String token = Prefs.get(app(), "dropbox-access-token", "");

        // Back leaves the Dropbox listing; the same sign button then signs out.
        screen.get().onBackPressed();
        dropboxRow(screen.get()).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> CloudClient.getClient() == null);
        assertEquals("", shownAccount(screen.get()));
        assertEquals("", Prefs.get(app(), "dropbox-access-token", ""));
        // The old token is tried again and must be rejected with InvalidAccessTokenException, so
        // sign-out must revoke it on the server and not only clear it locally.
        CloudClient.init(app(), token);
        try {
            CloudClient.getClient().users().getCurrentAccount();
            assertTrue("revoked token still works", false);
        } catch (InvalidAccessTokenException expected) {
        }
    }

    @Test
    public void browsesFoldersWithThePathBarAndRefresh() throws Exception {
        write("Docs/a.txt", "a");
        write("b.txt", "b");
        signedIn();
        // Waits for the root to list Docs and b.txt.
        DropboxFragment dropbox = open(1, 2);

        dropbox.onItemClick(null, position(dropbox, "Docs"));
        waitFor(() -> dropbox.adapter.getItemCount() == 1 && dropbox.adapter.getItem(0).getName().equals("a.txt"));
        RecyclerView path = dropbox.getView().findViewById(R.id.rv_cloud_path);
        // Position 0 of the path bar is the root, so the click returns to the two-item listing.
        path.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> dropbox.adapter.getItemCount() == 2);

        // c.txt is added on the server behind the app's back; only the refresh item makes it show,
        // taking the count to 3.
        write("c.txt", "c");
        shadowOf(dropbox.getActivity()).clickMenuItem(R.id.menu_cloud_refresh);
        waitFor(() -> dropbox.adapter.getItemCount() == 3);
    }

    @Test
    public void createRenameCopyMoveAndDelete() throws Exception {
        new File(root, "Target").mkdir();
        write("note.txt", "N");
        signedIn();
        DropboxFragment dropbox = open(1, 2);

        // Choice 0 of the create button is a folder, so New must appear as a directory in the
        // server's folder.
        create(dropbox, 0, "New");
        waitFor(() -> dropbox.adapter.getItemCount() == 3);
        assertTrue(new File(root, "New").isDirectory());

        dropbox.onRename(dropbox.adapter.getItem(position(dropbox, "note.txt")));
        confirm("renamed.txt");
        waitFor(() -> position(dropbox, "renamed.txt") >= 0);

        // Copy keeps the source in place, as checked below, while the later move must remove New
        // from the root listing.
        dropbox.onCopyTo(Collections.singletonList(dropbox.adapter.getItem(position(dropbox, "renamed.txt"))));
        chooseFolder("Target");
        waitFor(() -> new File(root, "Target/renamed.txt").isFile());
        assertTrue(new File(root, "renamed.txt").isFile());

        dropbox.onMoveTo(Collections.singletonList(dropbox.adapter.getItem(position(dropbox, "New"))));
        chooseFolder("Target");
        waitFor(() -> new File(root, "Target/New").isDirectory() && position(dropbox, "New") < 0);

        // Deleting Target also takes the New folder moved into it, so the root folder ends with no
        // entries.
        dropbox.onDelete(Arrays.asList(dropbox.adapter.getItem(position(dropbox, "renamed.txt")),
                dropbox.adapter.getItem(position(dropbox, "Target"))));
        confirm(null);
        waitFor(() -> dropbox.adapter.getItemCount() == 0);
        assertEquals(0, root.list().length);
    }

    @Test
    public void downloadsSeveralFiles() throws Exception {
        write("a.txt", "A");
        write("b.txt", "B");
        signedIn();
        DropboxFragment dropbox = open(1, 2);
        // Both files go in one request; runTransfer keeps running started services until none is
        // left.
        dropbox.onDownload(Arrays.asList(dropbox.adapter.getItem(0), dropbox.adapter.getItem(1)));
        runTransfer();
        File folder = new File(AppSettings.getCloudDownloadPath(app()));
        assertEquals("A", read(new File(folder, "a.txt")));
        assertEquals("B", read(new File(folder, "b.txt")));
    }

    @Test
    public void uploadsFilesAndRefreshesTheList() throws Exception {
        new File(root, "Docs").mkdir();
        signedIn();
        DropboxFragment dropbox = open(1, 1);
        dropbox.onItemOpen(dropbox.adapter.getItem(0));
        // Opening a folder pushes it onto folderStack; a stack of size 1 and an empty list mean
        // Docs is shown.
        waitFor(() -> dropbox.folderStack.size() == 1 && dropbox.adapter.getItemCount() == 0);
        File local = tmp.newFile("up.txt");
        Files.write(local.toPath(), "up".getBytes(StandardCharsets.UTF_8));

        // The upload targets the folder at the top of the stack, the one being shown, so its list
        // should grow to one item after the transfer.
        dropbox.pasteItems(dropbox.folderStack.peek(), Collections.singletonList(local.getPath()));
        runTransfer();
        assertEquals("up", read(new File(root, "Docs/up.txt")));
        waitFor(() -> dropbox.adapter.getItemCount() == 1);
    }

    @Test
    public void aListingThatLandsAfterASelectionLeavesTheBarAndTheListAgreeing() throws Exception {
        write("Projects/readme.md", "r");
        write("Projects/budget.txt", "b");
        signedIn();
        DropboxFragment dropbox = open(1, 1);
        File local = tmp.newFile("minutes.txt");
        // The upload into Projects is requested before the folder is opened but only runs after
        // two items are selected, so its refreshed listing lands while a selection is active.
        dropbox.pasteItems(dropbox.adapter.getItem(0), Collections.singletonList(local.getPath()));
        dropbox.onItemOpen(dropbox.adapter.getItem(0));
        waitFor(() -> dropbox.adapter.getItemCount() == 2);
        RecyclerView list = dropbox.getView().findViewById(R.id.rv_cloud_one_drive);
        // A long click starts selection, and the next click adds the second row.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        assertEquals(2, dropbox.adapter.getSelectedItems().size());

        runTransfer();
        waitFor(() -> dropbox.adapter.getItemCount() == 3);
        // Whatever the refresh did to the selection, action mode must be open exactly when items
        // remain selected.
        assertEquals(dropbox.actionMode != null, !dropbox.adapter.getSelectedItems().isEmpty());
    }

    @Test
    public void openShareAndEditATextFileThatSavesBackIntoItsFolder() throws Exception {
        write("Notes/a.txt", "old");
        signedIn();
        DropboxFragment dropbox = open(1, 1);
        dropbox.onItemOpen(dropbox.adapter.getItem(0));
        waitFor(() -> dropbox.folderStack.size() == 1 && position(dropbox, "a.txt") == 0);

        // Opening a file downloads it first; after the transfer, the app starts the editor with
        // PATH_TEXT naming the local copy.
        dropbox.onItemOpen(dropbox.adapter.getItem(0));
        runTransfer();
        Intent edit = startedActivity(dropbox.getActivity());
        assertEquals("old", read(new File(edit.getStringExtra("PATH_TEXT"))));
        dropbox.shareItem(dropbox.adapter.getItem(0));
        String share = shadowOf(dropbox.getActivity()).getNextStartedActivity().getAction();
        // Either a plain send or a chooser wrapping it is accepted.
        assertTrue(share, Intent.ACTION_SEND.equals(share) || Intent.ACTION_CHOOSER.equals(share));

        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        EditText text = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> "old".equals(text.getText().toString()));
        // The edit item is clicked before the text is changed and saved.
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        text.setText("new");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        // Saving uploads in the background, so the read is retried, and a read that throws counts
        // as not yet.
        waitFor(() -> {
            try {
                return "new".equals(read(new File(root, "Notes/a.txt")));
            } catch (Exception e) {
                return false;
            }
        });
        // The save must go back into Notes and not into the root.
        assertFalse(new File(root, "a.txt").exists());
    }

    // ---- rules ----

    @Test
    public void listingFollowsPagesAndAFailedListingShowsEmpty() throws Exception {
        // With a page size of 2, the five root entries arrive over three pages, and open(1, 5)
        // only passes if every page was followed.
        server.pageSize = 2;
        for (String n : new String[]{"1", "2", "3", "4"}) write(n, n);
        new File(root, "Gone").mkdir();
        signedIn();
        DropboxFragment dropbox = open(1, 5);

        // Gone is removed after it was listed, so opening it fails, and the list must end empty
        // rather than keep old items.
        new File(root, "Gone").delete();
        dropbox.onItemOpen(dropbox.adapter.getItem(position(dropbox, "Gone")));
        waitFor(() -> dropbox.adapter.getItemCount() == 0);
    }

    @Test
    public void failedActionsToastAndLeaveTheFilesAlone() throws Exception {
        write("a.txt", "a");
        write("Docs/a.txt", "old");
        signedIn();
        DropboxFragment dropbox = open(1, 2);
        // Copying a.txt into Docs, which already holds an a.txt, and creating a folder named Docs
        // where one exists must both fail: two toasts, and Docs/a.txt still reads "old".
        dropbox.copyItems(Collections.singletonList(dropbox.adapter.getItem(position(dropbox, "a.txt"))),
                dropbox.adapter.getItem(position(dropbox, "Docs")));
        create(dropbox, 0, "Docs");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("old", read(new File(root, "Docs/a.txt")));
    }

    @Test
    public void fetchAccountRunsOnlyAfterStartLogin() throws Exception {
        signedIn();
        // With a stored session but null collaborators, calling fetchAccount before startLogin
        // must show no dialog.
        new DropboxManager(Robolectric.buildActivity(Activity.class).setup().get(), null, null, null).fetchAccount();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingAListDownloadLeavesTheFilesAfterItAlone() throws Exception {
        // one.txt is a named pipe, so the service blocks reading it until the helper opens and
        // then closes its writer; two.txt has a local copy, so the app asks first.
        File pipe = pipe(new File(root, "one.txt"));
        write("two.txt", "new");
        File two = downloaded("two.txt", "old");
        signedIn();
        DropboxFragment dropbox = open(1, 2);

        downloadAndCancelWhileReading(dropbox, pipe);
        // The cancel during one.txt must stop the list, so the user's two.txt keeps its old text.
        assertEquals("old", read(two));
    }

    @Test
    public void aListAfterAFailedOneOnTheSameServiceReportsItsOwnSuccess() throws Exception {
        File gone = write("gone.txt", "G");
        write("one.txt", "first");
        signedIn();
        DropboxFragment dropbox = open(1, 2);

        // gone.txt is deleted after being listed, so the first list fails; the second list, on the
        // same service, must still report one item downloaded.
        gone.delete();
        downloadInTurnOnOneService(dropbox, "gone.txt", "one.txt");
        assertEquals(oneItemDownloaded(), ShadowToast.getTextOfLatestToast());
    }
}
