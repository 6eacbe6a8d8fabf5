/*
 * Checks the Google Drive side of the cloud screen against a local Drive server that is started
 * fresh for each test and stopped after it. Each test first puts folders and files on the server
 * by parent id, where "root" is the top level. It then signs in and opens the Drive fragment,
 * waiting for an expected item count. Next it calls the fragment's actions, and finally checks the
 * adapter, the server's stored items and content, notifications, toasts or media scans. Transfer
 * jobs only run once the test runs the started service through to its end. The server field is
 * shared between setUp, the tests and tearDown.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localdrive.LocalDriveServer;
import com.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7's jobs on Google Drive, against the local Drive server.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {
    /**
     * The server for the current test. tearDown stops whatever instance this holds, so a test that
     * replaces the server must assign the new one here.
     */
    private LocalDriveServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for every test, so items added by one test never show up in another.
        server = startDrive();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInWithThePickedAccountShowsNameAndEmailThenSignOut() throws Exception {
        // The cloud screen is taken through its full lifecycle. Its loading dialog has to close
        // before the account rows are used.
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup accounts = activity.findViewById(R.id.ll_cloud_accounts);
        // Four account rows are expected. Row 0's sign button is the one that starts the Google
        // sign-in in this test.
        assertEquals(4, accounts.getChildCount());
        accounts.getChildAt(0).findViewById(R.id.bt_cloud_sign).performClick();

        // The sign button starts a picker for a result. Answering it with RESULT_OK and
        // KEY_ACCOUNT_NAME feeds the picked account back to the activity.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        // Once the account is read from the server, the row shows the user name and the email on
        // two lines. The email is also saved under GOOGLE_ACCOUNT_NAME.
        waitFor(() -> ((TextView) accounts.getChildAt(0).findViewById(R.id.tv_cloud_account)).getText().toString()
                .equals(USER + "\n" + EMAIL));
        assertEquals(EMAIL, Prefs.get(activity, "GOOGLE_ACCOUNT_NAME", ""));

        activity.onBackPressed();
        // After back, the same button signs out. It empties the row's text, puts the sign-in label
        // back on the button and clears the saved account name.
        accounts.getChildAt(0).findViewById(R.id.bt_cloud_sign).performClick();
        assertEquals("", ((TextView) accounts.getChildAt(0).findViewById(R.id.tv_cloud_account)).getText().toString());
        assertEquals(activity.getString(R.string.lbl_sign_in),
                ((TextView) accounts.getChildAt(0).findViewById(R.id.bt_cloud_sign)).getText().toString());
        assertEquals("", Prefs.get(activity, "GOOGLE_ACCOUNT_NAME", ""));
    }

    @Test
    public void browseFoldersWithPathBarSearchGridAndRefresh() throws Exception {
        // addFolder returns the new folder's id, which is then used as the parent for the file
        // placed inside it.
        String docs = server.addFolder("root", "Docs");
        server.addFile(docs, "a.txt", "A".getBytes());
        server.addFile("root", "b.txt", "B".getBytes());
        signedIn();
        // The root listing holds 2 items, Docs and b.txt. a.txt sits only inside Docs.
        GoogleDriveFragment drive = openDrive(2);

        // Opening Docs lists its single file, and the path bar grows to two entries: root and
        // Docs.
        drive.onItemClick(null, position(drive, "Docs"));
        waitFor(() -> drive.adapter.getItemCount() == 1 && drive.adapter.getItem(0).getName().equals("a.txt"));
        RecyclerView path = drive.getView().findViewById(R.id.rv_cloud_path);
        assertEquals(2, path.getAdapter().getItemCount());

        // c.txt is added while Docs is open. Clicking the path bar's first entry therefore has to
        // fetch root again to reach 3 items: Docs, b.txt and c.txt.
        server.addFile("root", "c.txt", "C".getBytes());
        path.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> drive.adapter.getItemCount() == 3);

        // Search filters the loaded list at once, with no wait. "b." matches only b.txt, and an
        // empty query brings all three back.
        drive.search("b.");
        assertEquals(1, drive.adapter.getItemCount());
        drive.search("");

        // The grid menu item swaps the list's layout manager for a grid.
        shadowOf(drive.getActivity()).clickMenuItem(R.id.menu_cloud_grid);
        assertTrue(((RecyclerView) drive.getView().findViewById(R.id.rv_cloud_one_drive)).getLayoutManager() instanceof GridLayoutManager);

        // d.txt only shows if refresh fetches again from the server, which takes the count to 4.
        server.addFile("root", "d.txt", "D".getBytes());
        shadowOf(drive.getActivity()).clickMenuItem(R.id.menu_cloud_refresh);
        waitFor(() -> drive.adapter.getItemCount() == 4);
    }

    @Test
    public void createRenameCopyMoveAndDeleteOnDrive() throws Exception {
        // Target is where copy and move put things. Its id lets the test look inside it on the
        // server.
        String target = server.addFolder("root", "Target");
        server.addFile("root", "note.txt", "N".getBytes());
        signedIn();
        GoogleDriveFragment drive = openDrive(2);

        // The listing grows from 2 to 3, and the server holds New under root.
        create(drive, 0, "New");
        waitFor(() -> drive.adapter.getItemCount() == 3);
        assertNotNull(server.find("root", "New"));

        // Rename opens a dialog, which confirm answers with the new name.
        drive.onRename(drive.adapter.getItem(position(drive, "note.txt")));
        confirm("renamed.txt");
        waitFor(() -> position(drive, "renamed.txt") >= 0);

        // Copy leaves renamed.txt in root and adds a second one in Target.
        drive.onCopyTo(Collections.singletonList(drive.adapter.getItem(position(drive, "renamed.txt"))));
        chooseFolder("Target");
        waitFor(() -> server.find(target, "renamed.txt") != null);
        assertNotNull(server.find("root", "renamed.txt"));

        // Move takes New out of both the root listing and the server's root, and puts it in
        // Target.
        drive.onMoveTo(Collections.singletonList(drive.adapter.getItem(position(drive, "New"))));
        chooseFolder("Target");
        waitFor(() -> server.find(target, "New") != null && position(drive, "New") < 0);
        assertNull(server.find("root", "New"));

        // The delete question is answered by confirm(null), after which the file is gone from the
        // list and from the server.
        drive.onDelete(Collections.singletonList(drive.adapter.getItem(position(drive, "renamed.txt"))));
        confirm(null);
        waitFor(() -> position(drive, "renamed.txt") < 0);
        assertNull(server.find("root", "renamed.txt"));
    }

    @Test
    public void downloadLandsInTheDownloadFolderWithADoneNotification() throws Exception {
        // Two files downloaded in one job give exactly one notification.
        server.addFile("root", "one.txt", "first".getBytes());
        server.addFile("root", "two.txt", "second".getBytes());
        signedIn();
        GoogleDriveFragment drive = openDrive(2);

        drive.onDownload(Arrays.asList(drive.adapter.getItem(0), drive.adapter.getItem(1)));
        runTransfer();

        File folder = new File(AppSettings.getCloudDownloadPath(drive.getActivity()));
        assertEquals("first", read(new File(folder, "one.txt")));
        assertEquals("second", read(new File(folder, "two.txt")));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // one.txt is already in the download folder, so this repeat download shows a dialog that
        // confirm(null) accepts before the transfer runs. It adds a second notification.
        drive.onDownload(Collections.singletonList(drive.adapter.getItem(position(drive, "one.txt"))));
        confirm(null);
        runTransfer();
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The loop keeps the last notification that has a content intent. That intent must carry
        // the downloaded file's absolute path under KEY_PATH_FILE.
        Notification done = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.contentIntent != null) done = n;
        }
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(new File(folder, "one.txt").getAbsolutePath(), open.getStringExtra("KEY_PATH_FILE"));
    }

    @Test
    public void uploadGoesIntoTheFolderAndTheListRefreshes() throws Exception {
        server.addFolder("root", "Up");
        signedIn();
        GoogleDriveFragment drive = openDrive(1);
        // Opening the only root item, the Up folder, pushes it on folderStack and shows its empty
        // listing.
        drive.onItemOpen(drive.adapter.getItem(0));
        waitFor(() -> drive.folderStack.size() == 1 && drive.adapter.getItemCount() == 0);

        File local = new File(Files.createTempDirectory("local").toFile(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes());
        // The upload target is the top of folderStack. Its id is used afterwards to find up.txt on
        // the server and compare its bytes. Then the listing must refresh to the single uploaded
        // file.
        drive.pasteItems(drive.folderStack.peek(), Collections.singletonList(local.getPath()));
        runTransfer();

        String id = server.find(drive.folderStack.peek().id, "up.txt");
        assertEquals("uploaded", new String(server.content(id)));
        waitFor(() -> drive.adapter.getItemCount() == 1);
    }

    @Test
    public void openingADriveTextFileDownloadsItToTheCacheAndOpensTheEditor() throws Exception {
        String id = server.addFile("root", "read.txt", "hello".getBytes());
        signedIn();
        GoogleDriveFragment drive = openDrive(1);

        // Opening a text file downloads it first. The editor intent carries the Drive id and the
        // path of the downloaded copy, whose content must equal the server's.
        drive.onItemOpen(drive.adapter.getItem(0));
        runTransfer();
        Intent editor = startedActivity(drive.getActivity());
        assertEquals(TextEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("ACTION_EDIT_CLOUD_FILE", editor.getAction());
        assertEquals(id, editor.getStringExtra("CLOUD_PATH_ID"));
        assertEquals("hello", read(new File(editor.getStringExtra("PATH_TEXT"))));

        // Sharing may start the send intent directly or wrap it in a chooser, so either action
        // passes.
        drive.shareItem(drive.adapter.getItem(0));
        String share = shadowOf(drive.getActivity()).getNextStartedActivity().getAction();
        assertTrue(share, Intent.ACTION_SEND.equals(share) || Intent.ACTION_CHOOSER.equals(share));
    }

    @Test
    public void textEditorSavesLocalFilesAndSavesDriveFilesBack() throws Exception {
        // A local edit is written straight to the file and checked right after save, with no wait.
        File local = new File(Files.createTempDirectory("text").toFile(), "local.txt");
        Files.write(local.toPath(), "old".getBytes());
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                new Intent("ACTION_EDIT_LOCAL_FILE").putExtra("PATH_TEXT", local.getPath())).setup().get();
        edit(editor, "new text");
        assertEquals("new text", read(local));

        String id = server.addFile("root", "cloud.txt", "cloud old".getBytes());
        signedIn();
        File copy = new File(Files.createTempDirectory("copy").toFile(), "cloud.txt");
        Files.write(copy.toPath(), "cloud old".getBytes());
        // The Drive edit names its file by CLOUD_TYPE and CLOUD_PATH_ID and starts from a local
        // copy. The new text reaches the server only after an upload, so the test waits for it.
        TextEditorActivity cloud = Robolectric.buildActivity(TextEditorActivity.class,
                new Intent("ACTION_EDIT_CLOUD_FILE").putExtra("CLOUD_TYPE", "GOOGLE_DRIVE")
                        .putExtra("CLOUD_PATH_ID", id).putExtra("CLOUD_FILE_NAME", "cloud.txt")
                        .putExtra("PATH_TEXT", copy.getPath())).setup().get();
        edit(cloud, "cloud new");
        waitFor(() -> {
            try {
                return "cloud new".equals(new String(server.content(id)));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Waits until the content view is visible. It then switches to edit mode through the menu,
     * sets the text and saves, in that order.
     */
    private void edit(TextEditorActivity editor, String text) throws InterruptedException {
        android.widget.EditText content = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> content.getVisibility() == android.view.View.VISIBLE);
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        content.setText(text);
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
    }

    @Test
    public void aFileWhoseCopyFailsIsReportedAsFailedAndLeavesNoFolder() throws Exception {
        // This test drops the shared server and starts one over a directory it can change.
        // GOOGLE_DRIVE_ROOT_URL is pointed at the new address, and the field is reassigned so
        // tearDown stops this server.
        server.stop();
        File dir = Files.createTempDirectory("drive").toFile();
        server = new LocalDriveServer(dir, USER, EMAIL);
        Prefs.put(app(), "GOOGLE_DRIVE_ROOT_URL", server.start());
        String target = server.addFolder("root", "Target");
        // The server keeps no content for note.txt, so it answers its copy with an error.
        new File(dir, server.addFile("root", "note.txt", "N".getBytes())).delete();
        signedIn();
        GoogleDriveFragment drive = openDrive(2);

        drive.onCopyTo(Collections.singletonList(drive.adapter.getItem(position(drive, "note.txt"))));
        chooseFolder("Target");
        // The failed copy is reported with the copy-failed toast, and Target gains no note.txt.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.message_copy_failed), ShadowToast.getTextOfLatestToast());
        assertNull(server.find(target, "note.txt"));
    }

    @Test
    public void aDownloadToAChosenFolderIsScannedAfterTheServiceStops() throws Exception {
        File folder = Files.createTempDirectory("chosen").toFile();
        // cloud_download_path sends the download to a chosen folder.
        Prefs.put(app(), "cloud_download_path", folder.getPath());
        server.addFile("root", "one.txt", "first".getBytes());
        signedIn();
        GoogleDriveFragment drive = openDrive(1);

        drive.onDownload(Collections.singletonList(drive.adapter.getItem(0)));
        // The service is settled and then destroyed. After 500 ms of main-looper time, the
        // downloaded file's path must be among the scanned paths.
        IntentServiceController<IntentService> service = startTransfer();
        settle(service);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "one.txt").getAbsolutePath()));
    }

    @Test
    public void cancellingADownloadReportsItOnceAndLeavesTheFilesAfterItAlone() throws Exception {
        server.addFile("root", "one.txt", "first".getBytes());
        server.addFile("root", "two.txt", "new".getBytes());
        signedIn();
        // two.txt already exists locally with "old" as its content. It must stay that way after
        // the cancelled list download.
        File two = downloaded("two.txt", "old");
        GoogleDriveFragment drive = openDrive(2);

        drive.onItemOpen(drive.adapter.getItem(position(drive, "one.txt")));
        IntentServiceController<IntentService> service;
        synchronized (server) { // the server answers once the user has cancelled
            service = startTransfer();
            cancelDownload(service);
        }
        // The toast count is taken after the cancel and must not change while the service
        // finishes. A cancel therefore adds no second report.
        int toasts = ShadowToast.shownToastCount();
        settle(service);
        service.destroy();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The second job lists one.txt before two.txt. It is cancelled during one.txt, so two.txt
        // is never overwritten.
        drive.onDownload(Arrays.asList(drive.adapter.getItem(position(drive, "one.txt")), drive.adapter.getItem(position(drive, "two.txt"))));
        confirm(null);
        synchronized (server) {
            service = startTransfer();
            cancelDownload(service);
        }
        settle(service);
        assertEquals("old", read(two));
    }

    @Test
    public void aListAfterAFailedOneOnTheSameServiceReportsItsOwnSuccess() throws Exception {
        server.addFolder("root", "Docs");
        server.addFile("root", "one.txt", "first".getBytes());
        signedIn();
        GoogleDriveFragment drive = openDrive(2);

        // Docs, a folder, is downloaded first, and one.txt then goes on the same service. The last
        // toast must be one.txt's own success message.
        downloadInTurnOnOneService(drive, "Docs", "one.txt");
        assertEquals(oneItemDownloaded(), ShadowToast.getTextOfLatestToast());
    }
}
