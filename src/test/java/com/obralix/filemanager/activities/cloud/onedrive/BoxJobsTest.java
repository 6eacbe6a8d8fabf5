/*
 * Runs Box jobs from CloudActivity with the account pointed at the local folder box under the
 * app's files directory. The jobs are sign in and out, browsing with the path bar and the cache,
 * create, rename, copy, move and delete, new text files, download and upload, opening, sharing and
 * editing, and cancelled or failed download lists. setUp creates the folder and clears the BOX
 * cache. signedIn writes the preferences that mark the local account as signed in. The remaining
 * helpers (open, waitFor, create, confirm, chooseFolder, runTransfer, position and others) are
 * statically imported from CloudTestSupport. Each test checks the job's effect directly on disk,
 * in the adapter, or in toasts.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.cache.BoxCache;
import com.obralix.filemanager.cache.CacheManager;
import com.obralix.filemanager.util.AppSettings;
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
import java.util.Arrays;
import java.util.Collections;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9's jobs on Box, from the cloud screen, kept in the local Box folder (<files dir>/box).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxJobsTest {
    /**
     * The local Box folder; tests write into it to set up a case and read it back to check the
     * result.
     */
    private File root;

    @Before
    public void setUp() {
        root = new File(app().getFilesDir(), "box");
        root.mkdirs();
        // Clears the BOX cache so a listing cached by another test cannot appear.
        CacheManager.clearCache("BOX");
    }

    /**
     * The email preference holds the local folder's path, which the account row then shows on a
     * line under the account name.
     */
    private void signedIn() {
        Prefs.put(app(), "BOX_LOCAL_USER", "local");
        Prefs.put(app(), "CLOUD_ACCOUNT_NAME_BOX", "Local account");
        Prefs.put(app(), "CLOUD_ACCOUNT_EMAIL_BOX", root.getPath());
    }

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Reads the account text of the fourth row of the accounts list, the row whose sign button
     * opens BoxFragment in these tests.
     */
    private String accountText(ViewGroup accounts) {
        return ((TextView) accounts.getChildAt(3).findViewById(R.id.tv_cloud_account)).getText().toString();
    }

    @Test
    public void signInWithTheLocalAccountOpensTheBrowserThenSignOut() throws Exception {
        write(new File(root, "a.txt"), "A");
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // Waits for the dialog shown while the screen starts to close before touching the account
        // rows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup accounts = activity.findViewById(R.id.ll_cloud_accounts);
        accounts.getChildAt(3).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).equals("Local account\n" + root.getPath()));
        waitFor(() -> fragment(activity) instanceof BoxFragment && fragment(activity).adapter != null
                && fragment(activity).adapter.getItemCount() == 1);

        activity.onBackPressed();
        accounts.getChildAt(3).findViewById(R.id.bt_cloud_sign).performClick();
        waitFor(() -> accountText(accounts).isEmpty());
        assertEquals("", Prefs.get(activity, "BOX_LOCAL_USER", ""));
    }

    @Test
    public void browseWithThePathBarServesTheCacheOnAFirstLoadAndRefreshes() throws Exception {
        assertTrue(new BoxCache().load("0").isEmpty());
        signedIn();
        write(new File(root, "Docs/a.txt"), "A");
        write(new File(root, "b.txt"), "B");
        BoxFragment box = open(3, 2);

        box.onItemClick(null, position(box, "Docs"));
        waitFor(() -> box.adapter.getItemCount() == 1 && box.adapter.getItem(0).getName().equals("a.txt"));
        write(new File(root, "c.txt"), "C");
        RecyclerView path = box.getView().findViewById(R.id.rv_cloud_path);
        // Position 0 of the path bar goes back to the top folder; 2 entries means c.txt, written
        // after the first load, is not yet seen.
        path.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> box.adapter.getItemCount() == 2);

        shadowOf(box.getActivity()).clickMenuItem(R.id.menu_cloud_refresh);
        // Refresh reloads the folder itself, so c.txt now appears as the third entry.
        waitFor(() -> box.adapter.getItemCount() == 3);

        box.onItemClick(null, position(box, "Docs"));
        waitFor(() -> box.adapter.getItemCount() == 1 && box.adapter.getItem(0).getName().equals("a.txt"));
    }

    @Test
    public void createRenameCopyMoveAndDelete() throws Exception {
        signedIn();
        write(new File(root, "note.txt"), "N");
        new File(root, "Target").mkdir();
        BoxFragment box = open(3, 2);

        create(box, 0, "New");
        // Three entries: note.txt, Target and the new folder New.
        waitFor(() -> box.adapter.getItemCount() == 3);
        assertTrue(new File(root, "New").isDirectory());
        // Creating the same name again fails with the create-folder toast instead of adding an
        // entry.
        create(box, 0, "New");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.message_create_folder_failed), ShadowToast.getTextOfLatestToast());

        box.onRename(box.adapter.getItem(position(box, "note.txt")));
        confirm("renamed.txt");
        waitFor(() -> position(box, "renamed.txt") >= 0);

        box.onCopyTo(Collections.singletonList(box.adapter.getItem(position(box, "renamed.txt"))));
        chooseFolder("Target");
        waitFor(() -> new File(root, "Target/renamed.txt").isFile());
        // Copying leaves the source file in place.
        assertTrue(new File(root, "renamed.txt").exists());

        box.onMoveTo(Collections.singletonList(box.adapter.getItem(position(box, "New"))));
        chooseFolder("Target");
        // Moving takes New out of the top folder's listing.
        waitFor(() -> new File(root, "Target/New").isDirectory() && position(box, "New") < 0);

        box.onDelete(Arrays.asList(box.adapter.getItem(position(box, "renamed.txt")),
                box.adapter.getItem(position(box, "Target"))));
        confirm(null);
        waitFor(() -> box.adapter.getItemCount() == 0);
        // The deleted Target held renamed.txt and New, so deleting it removed its contents too and
        // nothing is left under root.
        assertEquals(0, root.list().length);
    }

    @Test
    public void newTextFileFromTheCreateButtonIsSavedInTheOpenFolder() throws Exception {
        signedIn();
        new File(root, "Docs").mkdir();
        BoxFragment box = open(3, 1);
        box.onItemOpen(box.adapter.getItem(0));
        waitFor(() -> box.folderStack.size() == 1 && box.adapter.getItemCount() == 0);

        // Create choice 1 is the one that ends in a text file, as the memo.txt asserted below
        // shows; choice 0 made folders above.
        create(box, 1, "");
        assertEquals(app().getString(R.string.message_name_can_not_empty), ShadowToast.getTextOfLatestToast());
        create(box, 1, "memo");
        Intent intent = startedActivity(box.getActivity());
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        android.widget.EditText content = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> content.getVisibility() == android.view.View.VISIBLE);
        content.setText("one\ntwo");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        assertEquals("one\ntwo", read(new File(root, "Docs/memo.txt")));
        // Handing back RESULT_OK makes the fragment reload the open folder.
        shadowOf(box.getActivity()).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> position(box, "memo.txt") >= 0);
    }

    @Test
    public void downloadSeveralFilesToTheDownloadFolder() throws Exception {
        signedIn();
        write(new File(root, "one.txt"), "first");
        write(new File(root, "two.txt"), "second");
        BoxFragment box = open(3, 2);

        box.onDownload(Arrays.asList(box.adapter.getItem(0), box.adapter.getItem(1)));
        runTransfer();
        File folder = new File(AppSettings.getCloudDownloadPath(app()));
        assertEquals("first", read(new File(folder, "one.txt")));
        assertEquals("second", read(new File(folder, "two.txt")));
    }

    @Test
    public void uploadPutsLocalFilesIntoTheFolderAndAnExistingNameFails() throws Exception {
        signedIn();
        new File(root, "Up").mkdir();
        // The source file sits in a temporary folder outside the Box folder.
        File local = write(new File(Files.createTempDirectory("local").toFile(), "up.txt"), "uploaded");
        BoxFragment box = open(3, 1);
        box.onItemOpen(box.adapter.getItem(0));
        waitFor(() -> box.folderStack.size() == 1 && box.adapter.getItemCount() == 0);

        // folderStack.peek() is the open folder, Up.
        box.pasteItems(box.folderStack.peek(), Collections.singletonList(local.getPath()));
        runTransfer();
        assertEquals("uploaded", read(new File(root, "Up/up.txt")));
        assertEquals(app().getString(R.string.txt_upload_success), ShadowToast.getTextOfLatestToast());
        waitFor(() -> box.adapter.getItemCount() == 1);

        box.pasteItems(box.folderStack.peek(), Collections.singletonList(local.getPath()));
        runTransfer();
        assertEquals(app().getString(R.string.txt_upload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShareAndEditATextFileThatSavesBack() throws Exception {
        signedIn();
        write(new File(root, "Docs/memo.txt"), "old");
        BoxFragment box = open(3, 1);
        box.onItemOpen(box.adapter.getItem(0));
        waitFor(() -> box.folderStack.size() == 1 && position(box, "memo.txt") == 0);

        box.onItemOpen(box.adapter.getItem(0));
        runTransfer();
        Intent edit = startedActivity(box.getActivity());
        // The local copy holds the Box content "old".
        assertEquals("old", read(new File(edit.getStringExtra("PATH_TEXT"))));
        box.shareItem(box.adapter.getItem(0));
        String share = shadowOf(box.getActivity()).getNextStartedActivity().getAction();
        // Either a direct send intent or a chooser wrapping it is accepted.
        assertTrue(share, Intent.ACTION_SEND.equals(share) || Intent.ACTION_CHOOSER.equals(share));

        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, edit).setup().get();
        android.widget.EditText content = editor.findViewById(R.id.text_editor_content);
        waitFor(() -> content.getVisibility() == android.view.View.VISIBLE);
        // The editor is switched into editing before the text is changed.
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        content.setText("new");
        shadowOf(editor).clickMenuItem(R.id.text_editor_save);
        // The write-back happens in the background, so this polls; a failed read counts as not
        // written yet.
        waitFor(() -> {
            try {
                return "new".equals(read(new File(root, "Docs/memo.txt")));
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(new File(root, "memo.txt").exists());
    }

    @Test
    public void cancellingAListDownloadLeavesTheFilesAfterItAlone() throws Exception {
        signedIn();
        File pipe = pipe(new File(root, "one.txt"));
        write(new File(root, "two.txt"), "new");
        File two = downloaded("two.txt", "old");
        BoxFragment box = open(3, 2);

        downloadAndCancelWhileReading(box, pipe);
        assertEquals("old", read(two));
    }

    @Test
    public void aListAfterAFailedOneOnTheSameServiceReportsItsOwnSuccess() throws Exception {
        signedIn();
        File gone = write(new File(root, "gone.txt"), "G");
        write(new File(root, "one.txt"), "first");
        BoxFragment box = open(3, 2);

        gone.delete();
        downloadInTurnOnOneService(box, "gone.txt", "one.txt");
        assertEquals(oneItemDownloaded(), ShadowToast.getTextOfLatestToast());
    }
}
