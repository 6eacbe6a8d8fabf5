/*
 * Checks the OneDrive side of the cloud screen with a folder under the app's files dir as the
 * account storage, so tests write items into it and check results on disk. setUp creates that
 * folder, gives the transfer queue an empty client holder and clears the ONE_DRIVE cache.
 * openOneDrive saves account prefs whose email is the folder's file URI, opens the third account
 * row and waits for an expected listing count. transfer runs the UDCloudService host and then the
 * intent service it starts. Outcomes are read from the folder, the download folder and toasts.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10's jobs on OneDrive, kept in the local OneDrive folder (<files dir>/onedrive).
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveJobsTest {
    /**
     * The top of the OneDrive storage. All paths given to write and to the disk checks are
     * relative to it.
     */
    private File root;

    @Before
    public void setUp() {
        root = new File(app().getFilesDir(), "onedrive");
        root.mkdirs();
        // An empty client holder, so no client from an earlier test reaches transfers. The sign-in
        // test checks that it gets filled and then cleared.
        CloudTransferQueue.getInstance().setOneDriveClient(new AtomicReference<IOneDriveClient>());
        // With the cached listing cleared, each test's first listing comes from the folder itself.
        CacheManager.clearCache("ONE_DRIVE");
    }

    private File write(String path, String text) throws Exception {
        // Missing parent folders are created, so "Docs/a.txt" also makes Docs.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private OneDriveFragment openOneDrive(int items) throws InterruptedException {
        Prefs.put(app(), "CLOUD_ACCOUNT_NAME_ONE_DRIVE", "OneDrive");
        // The email pref holds root's file URI, the same text the sign-in test expects in the
        // account row.
        Prefs.put(app(), "CLOUD_ACCOUNT_EMAIL_ONE_DRIVE", root.toURI().toString());
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) activity.findViewById(R.id.ll_cloud_accounts)).getChildAt(2).performClick();
        // Idling the main looper commits the fragment transaction, so fl_cloud_content holds the
        // fragment before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OneDriveFragment fragment = (OneDriveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_cloud_content);
        waitFor(() -> fragment.adapter != null && fragment.adapter.getItemCount() == items);
        return fragment;
    }

    private static int position(OneDriveFragment fragment, String name) {
        // Returns the index of the first item with exactly that name, or -1. Tests use >= 0 and <
        // 0 as present and absent.
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            if (fragment.adapter.getItem(i).getName().equals(name)) return i;
        }
        return -1;
    }

    /** The transfer host, then the transfer service it starts, run to their end. */
    private void transfer() throws InterruptedException {
        // Each getNextStartedService call takes one started intent off the queue, so the host has
        // to be read before the service it starts.
        Intent host = shadowOf(app()).getNextStartedService();
        // The host gets one start command. This is what makes it start the transfer service.
        Robolectric.buildService(com.obralix.filemanager.services.UDCloudService.class, host).create().startCommand(0, 1);
        Intent intent = shadowOf(app()).getNextStartedService();
        try {
            // The transfer service's class comes from the intent's component name. It handles that
            // single intent on this thread and is then destroyed.
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Runs what the service posted to the main thread, such as toasts and activity starts,
        // before the test checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String accountText(ViewGroup accounts) {
        return ((TextView) accounts.getChildAt(2).findViewById(R.id.tv_cloud_account)).getText().toString();
    }

    @Test
    public void signInHandsTheClientToTransfersThenSignOut() throws Exception {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup accounts = activity.findViewById(R.id.ll_cloud_accounts);
        // With no account saved, the sign button signs in. The row then shows the OneDrive label
        // and root's URI, and the client is handed to the transfer queue.
        accounts.getChildAt(2).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).equals(activity.getString(R.string.txt_onedrive) + "\n" + root.toURI()));
        assertNotNull(CloudTransferQueue.getInstance().getOneDriveClient());

        activity.onBackPressed();
        // After back, the same button signs out. The row empties and the queue's client becomes
        // null.
        accounts.getChildAt(2).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).isEmpty());
        assertNull(CloudTransferQueue.getInstance().getOneDriveClient());
    }

    @Test
    public void browseFoldersAndSearch() throws Exception {
        write("Docs/a.txt", "A");
        write("b.txt", "B");
        OneDriveFragment drive = openOneDrive(2);

        // Opening Docs lists only a.txt, and the current folder id is the path relative to root,
        // "Docs".
        drive.onItemClick(null, position(drive, "Docs"));
        waitFor(() -> drive.adapter.getItemCount() == 1 && drive.adapter.getItem(0).getName().equals("a.txt"));
        assertEquals("Docs", drive.currentFolderId());

        drive.onBackPressed();
        // Back in root, a search for "a.t" still finds a.txt, which lives inside Docs. Search
        // therefore reaches below the listed folder.
        drive.search("a.t");
        waitFor(() -> drive.adapter.getItemCount() == 1 && drive.adapter.getItem(0).getName().equals("a.txt"));
    }

    @Test
    public void createRenameCopyMoveAndDelete() throws Exception {
        new File(root, "Target").mkdir();
        write("note.txt", "N");
        OneDriveFragment drive = openOneDrive(2);

        create(drive, 0, "New");
        // The new folder shows up in the listing.
        waitFor(() -> position(drive, "New") >= 0);

        drive.onRename(drive.adapter.getItem(position(drive, "note.txt")));
        confirm("renamed.txt");
        waitFor(() -> position(drive, "renamed.txt") >= 0);

        drive.onCopyTo(Collections.singletonList(drive.adapter.getItem(position(drive, "renamed.txt"))));
        chooseFolder("Target");
        // Copy leaves renamed.txt in root and adds Target/renamed.txt on disk.
        waitFor(() -> new File(root, "Target/renamed.txt").exists());
        assertTrue(new File(root, "renamed.txt").exists());

        drive.onMoveTo(Collections.singletonList(drive.adapter.getItem(position(drive, "New"))));
        chooseFolder("Target");
        waitFor(() -> position(drive, "New") < 0);
        // Move takes New out of the listing and leaves it as a directory under Target.
        assertTrue(new File(root, "Target/New").isDirectory());

        drive.onDelete(Collections.singletonList(drive.adapter.getItem(position(drive, "renamed.txt"))));
        confirm(null);
        waitFor(() -> position(drive, "renamed.txt") < 0);
        // Delete, once confirmed, removes the file from the listing and from the folder.
        assertFalse(new File(root, "renamed.txt").exists());
    }

    @Test
    public void downloadSeveralFilesIntoTheDownloadFolder() throws Exception {
        write("one.txt", "first");
        write("two.txt", "second");
        OneDriveFragment drive = openOneDrive(2);

        // Both files go in one job, and one transfer run writes both into the download folder.
        drive.onDownload(Arrays.asList(drive.adapter.getItem(0), drive.adapter.getItem(1)));
        transfer();
        File folder = new File(AppSettings.getCloudDownloadPath(app()));
        assertEquals("first", read(new File(folder, "one.txt")));
        assertEquals("second", read(new File(folder, "two.txt")));
    }

    @Test
    public void uploadSmallAndChunkedLargeFilesAndAFailedSessionEndsTheService() throws Exception {
        new File(root, "Up").mkdir();
        OneDriveFragment drive = openOneDrive(1);
        File dir = Files.createTempDirectory("local").toFile();
        File small = new File(dir, "small.txt");
        Files.write(small.toPath(), "small".getBytes());
        // 50 MiB, made by setLength. Small.txt goes up the simple way, while this file goes
        // through an upload session and must arrive with the same length.
        File large = new File(dir, "large.bin");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            file.setLength(50L * 1024 * 1024);
        }

        drive.pasteItems(drive.adapter.getItem(0), Arrays.asList(small.getPath(), large.getPath()));
        transfer();
        assertEquals("small", read(new File(root, "Up/small.txt")));
        assertEquals(large.length(), new File(root, "Up/large.bin").length());
        assertEquals(app().getString(R.string.txt_upload_success), ShadowToast.getTextOfLatestToast());

        // The folder is gone before the large file's session opens.
        new File(root, "Up/large.bin").delete();
        // With the file and the folder removed, Up no longer exists when the large file's session
        // opens. The failure toast then starts with itemNotFound.
        new File(root, "Up/small.txt").delete();
        new File(root, "Up").delete();
        drive.pasteItems(drive.adapter.getItem(0), Collections.singletonList(large.getPath()));
        transfer();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("itemNotFound"));
        // Removes the 50 MiB temporary file.
        large.delete();
    }

    @Test
    public void openingATextFileDownloadsItAndTheEditorSavesItBack() throws Exception {
        write("Docs/note.txt", "old");
        OneDriveFragment drive = openOneDrive(1);
        // Opens Docs, then note.txt inside it. Its download starts the editor with the intent the
        // test then builds the editor from.
        drive.onItemClick(null, 0);
        waitFor(() -> drive.adapter.getItemCount() == 1);

        drive.onItemOpen(drive.adapter.getItem(0));
        transfer();
        Intent intent = shadowOf(drive.getActivity()).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), intent.getComponent().getClassName());
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        android.widget.EditText content = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> content.getVisibility() == android.view.View.VISIBLE && "old".equals(content.getText().toString()));
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        content.setText("new");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        // Saving in the editor writes the new text back to Docs/note.txt inside root.
        assertEquals("new", read(new File(root, "Docs/note.txt")));
    }

    @Test
    public void cancellingAListDownloadLeavesTheFilesAfterItAlone() throws Exception {
        // one.txt is made by pipe and passed on to downloadAndCancelWhileReading. two.txt already
        // exists locally as "old" and must keep that content.
        File pipe = pipe(new File(root, "one.txt"));
        write("two.txt", "new");
        File two = downloaded("two.txt", "old");
        OneDriveFragment drive = openOneDrive(2);

        downloadAndCancelWhileReading(drive, pipe);
        assertEquals("old", read(two));
    }

    @Test
    public void aListAfterAFailedOneOnTheSameServiceReportsItsOwnSuccess() throws Exception {
        File gone = write("gone.txt", "G");
        write("one.txt", "first");
        OneDriveFragment drive = openOneDrive(2);

        // gone.txt is listed and then removed from disk, so its download fails before one.txt's
        // runs on the same service.
        gone.delete();
        downloadInTurnOnOneService(drive, "gone.txt", "one.txt");
        assertEquals(oneItemDownloaded(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedUploadIsReportedAndAnEmptyOneEnds() throws Exception {
        new File(root, "Up").mkdir();
        OneDriveFragment drive = openOneDrive(1);
        File local = new File(Files.createTempDirectory("local").toFile(), "small.txt");
        Files.write(local.toPath(), "small".getBytes());

        // Up is removed after listing, so the upload fails and the toast names small.txt.
        new File(root, "Up").delete();
        drive.pasteItems(drive.adapter.getItem(0), Collections.singletonList(local.getPath()));
        transfer();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("small.txt"));

        // An empty paste list must still let the service start, handle its intent and end.
        drive.pasteItems(drive.adapter.getItem(0), Collections.emptyList());
        IntentServiceController<IntentService> service = startTransfer();
        settle(service);
        service.destroy();
    }

    @Test
    public void cancellingAnUploadStartsNoFurtherFile() throws Exception {
        new File(root, "Up").mkdir();
        // pipe makes the target of the first upload. The test reads it below while the upload
        // writes into it.
        File target = pipe(new File(root, "Up/one.bin"));
        File dir = Files.createTempDirectory("local").toFile();
        File one = new File(dir, "one.bin");
        // 1 MiB for the first file; two.txt comes after it.
        Files.write(one.toPath(), new byte[1 << 20]);
        File two = new File(dir, "two.txt");
        Files.write(two.toPath(), "two".getBytes());
        OneDriveFragment drive = openOneDrive(1);

        drive.pasteItems(drive.adapter.getItem(0), Arrays.asList(one.getPath(), two.getPath()));
        IntentServiceController<IntentService> service = startTransfer();
        try (InputStream upload = new FileInputStream(target)) { // opens once the first file is being written
            // Idling the main looper delivers the cancel broadcast while the first file is still
            // being written.
            app().sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE"));
            shadowOf(Looper.getMainLooper()).idle();
            // Reading to the end of the stream lets the first upload's writer finish.
            while (upload.read(new byte[8192]) != -1) {
            }
        }
        settle(service);
        service.destroy();
        for (int i = 0; i < 2; i++) { // uploads run one at a time; the second pass outlasts any the first let start
            CountDownLatch done = new CountDownLatch(1);
            // Each pass queues a countDown on AsyncTask's serial executor and waits for it. Every
            // task queued before that point has therefore run.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await();
        }
        // The cancel came during one.bin, so two.txt must never appear in Up.
        assertFalse(new File(root, "Up/two.txt").exists());
    }
}
