/*
 * Drives FileActionHelper through its dialogs on a Robolectric activity, using files made under a
 * "work" folder on external storage. Each test opens a dialog and answers it with answer or pick.
 * It then checks the disk, the latest toast, or the service intent the action starts with its
 * serialized job. A context wrapper that reports a second external files dir under "card" makes
 * folder creation there wait for executePendingOperation. The tests cover new folder and file,
 * rename, copy and move conflicts, zip, extract, and delete with the recycle bin.
 */
package com.obralix.filemanager.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.activities.base.browser.CreateFileDialog;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileDelete;
import com.obralix.filemanager.models.actionfile.FileExtract;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.actionfile.FileZip;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs of the file actions and the work each one starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileActionHelperTest {
    private Activity activity;
    private FileActionHelper helper;
    private File dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The helper gets a callback that does nothing, so only the dialogs and the work they
        // start are checked.
        helper = new FileActionHelper(() -> {
        });
        dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
    }

    /**
     * Makes the parent folders first, so nested names work. createNewFile leaves a file that
     * already exists as it is.
     */
    private File file(String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    private static List<FileInfo> infos(File... files) {
        List<FileInfo> list = new ArrayList<>();
        for (File f : files) list.add(new FileInfo(f.getPath(), f.getName()));
        return list;
    }

    /**
     * Takes the newest dialog and types the input unless it is null, in which case the default
     * text is kept. It presses positive and runs the looper, so any follow-up dialog or toast is
     * there for the next step.
     */
    private static MaterialDialog answer(String input) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (input != null) dialog.getInputEditText().setText(input);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static void pick(int item) {
        // Clicks a menu row by position with a null view, passing the position as the id too. It
        // then runs the looper so the dialog for that row opens.
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private Intent startedWork() {
        // Each call takes one started service intent from the queue and returns null when none is
        // left.
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void newMenuCreatesAFolderOrOpensTheEditorForANewFile() {
        FileInfo folder = new FileInfo(dir.getPath(), dir.getName());
        CreateFileDialog.showCreateDialog(activity, folder, helper);
        // Row 0 of the new menu makes a folder; row 1, picked further down, makes a file.
        pick(0);
        answer("Photos");
        assertTrue(new File(dir, "Photos").isDirectory());
        assertEquals(activity.getString(R.string.lbl_create_folder_success), ShadowToast.getTextOfLatestToast());
        File card = new File(dir, "card");
        // The wrapper puts card under a second external files dir. The folder is not made when the
        // dialog is answered but only once executePendingOperation runs.
        helper.showCreateFolderDialog(new ContextWrapper(activity) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{null, new File(card, "Android/data/app")};
            }
        }, card.getPath());
        answer("Photos");
        assertFalse(new File(card, "Photos").exists());
        helper.executePendingOperation(activity);
        assertTrue(new File(card, "Photos").isDirectory());

        CreateFileDialog.showCreateDialog(activity, folder, helper);
        pick(1);
        // The name gets ".txt" added, so "notes" opens the editor on work/notes.txt as a new local
        // file.
        answer("notes");
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("ACTION_NEW_LOCAL_FILE", editor.getAction());
        assertEquals(dir.getPath() + "/notes.txt", editor.getStringExtra("PATH_TEXT"));
    }

    @Test
    public void renameRefusesAnExistingNameAndAsksBeforeChangingTheExtension() throws Exception {
        File a = file("a.txt");
        file("b.txt");
        helper.showRenameDialog(activity, a.getPath());
        // The name b.txt is taken, so a toast shows and a.txt stays unrenamed.
        answer("b.txt");
        assertEquals(activity.getString(R.string.txt_file_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());

        helper.showRenameDialog(activity, a.getPath());
        // Going from .txt to .md asks first, and a.txt stays on disk until the positive button is
        // pressed.
        answer("a.md");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_change_extension), shadowOf(ask).getMessage().toString());
        assertTrue(a.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "a.md").exists());
        assertFalse(a.exists());
    }

    @Test
    public void copyToAPickedFolderStopsOnANameConflict() throws Exception {
        File x = file("x.txt");
        File target = new File(dir, "target");
        target.mkdirs();
        helper.showCopyMoveDialog(activity, infos(x), false, "folder");
        // onPathSelected passes the target as a folder picker would, and answer then confirms the
        // copy dialog.
        helper.onPathSelected(target.getPath());
        answer(null);
        FileCopyMove copy = (FileCopyMove) startedWork().getSerializableExtra("FILE_COPY");
        assertEquals(target.getPath(), copy.to);
        // from is the folder that holds the copied file.
        assertEquals(dir.getPath(), copy.from);
        assertFalse(copy.isMoveFiles);
        assertEquals(x.getPath(), copy.listFiles.get(0).getPath());

        // A same-named file in the target blocks the move as well: a toast shows and no service
        // starts.
        new File(target, "x.txt").createNewFile();
        helper.showCopyMoveDialog(activity, infos(x), true, "folder");
        helper.onPathSelected(target.getPath());
        answer(null);
        assertEquals(activity.getString(R.string.txt_file_exist), ShadowToast.getTextOfLatestToast());
        assertNull(startedWork());
    }

    @Test
    public void aFolderIsNotCopiedIntoItselfButIntoASiblingWithTheSameStart() {
        File photos = new File(dir, "photos");
        new File(photos, "2020").mkdirs();
        new File(dir, "photos2").mkdirs();
        helper.showCopyMoveDialog(activity, infos(photos), false, "folder");
        // Copying photos into its own child photos/2020 still starts the work, but with an empty
        // list.
        helper.onPathSelected(new File(photos, "2020").getPath());
        answer(null);
        assertTrue(((FileCopyMove) startedWork().getSerializableExtra("FILE_COPY")).listFiles.isEmpty());

        helper.showCopyMoveDialog(activity, infos(photos), true, "folder");
        // photos2 starts with the same letters as photos but is a sibling, so the folder stays in
        // the list. The check is by folder, not by text prefix.
        helper.onPathSelected(new File(dir, "photos2").getPath());
        answer(null);
        assertEquals(photos.getPath(), ((FileCopyMove) startedWork().getSerializableExtra("FILE_COPY")).listFiles.get(0).getPath());
    }

    @Test
    public void aNewFolderAfterACopyDialogIsCreatedNotCopied() throws Exception {
        File card = new File(dir, "card");
        ContextWrapper withCard = new ContextWrapper(activity) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{null, new File(card, "Android/data/app")};
            }
        };
        helper.showCopyMoveDialog(activity, infos(file("x.txt")), true, "folder");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        helper.showCreateFolderDialog(withCard, card.getPath());
        answer("Photos");
        helper.executePendingOperation(activity);
        assertTrue(new File(card, "Photos").isDirectory());
        assertNull(startedWork());
    }

    @Test
    public void zipAndExtractDialogsStartTheirWorkers() throws Exception {
        File a = file("a.txt");
        // The zip is named after a.txt with its extension replaced, so it becomes work/a.zip.
        helper.showZipDialog(activity, infos(a), a.getName(), dir.getPath());
        answer(null);
        FileZip zip = (FileZip) startedWork().getSerializableExtra("FILE_ZIP");
        assertEquals(dir.getPath() + "/a.zip", zip.pathZip);

        // An existing a.zip blocks the next zip with a toast and no service.
        file("a.zip");
        helper.showZipDialog(activity, infos(a), a.getName(), dir.getPath());
        answer(null);
        assertEquals(activity.getString(R.string.txt_file_exist), ShadowToast.getTextOfLatestToast());
        assertNull(startedWork());

        helper.showExtractDialog(activity, new File(dir, "a.zip").getPath());
        answer(null);
        // The extract flow needs two confirmations. The target is the archive's folder plus its
        // name without ".zip", here work/a.
        answer(null);
        FileExtract extract = (FileExtract) startedWork().getSerializableExtra("FILE_EXTRACT");
        assertEquals(dir.getPath() + "/a", extract.pathExtractTarget);
    }

    @Test
    public void deleteGoesToTheRecycleBinUnlessPermanent() throws Exception {
        File a = file("del.txt");
        helper.showRecycleBinDeleteDialog(activity, infos(a), "folder");
        answer(null);
        // Without the permanent box, the file leaves its place and becomes the one trash entry.
        assertFalse(a.exists());
        assertEquals(1, FileDeleter.listTrash().size());
        helper.showRecycleBinProperties(FileDeleter.listTrash().get(0), activity);
        TextView origin = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_original_path_properties);
        // The properties dialog of a trash entry shows the path the file had before it was
        // deleted.
        assertEquals(a.getPath(), origin.getText().toString());

        File b = file("perm.txt");
        helper.showRecycleBinDeleteDialog(activity, infos(b), "folder");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checking the prompt box makes the delete permanent. A FILE_DELETE service then starts
        // with the parent folder as its path.
        dialog.setPromptCheckBoxChecked(true);
        answer(null);
        FileDelete delete = (FileDelete) startedWork().getSerializableExtra("FILE_DELETE");
        assertEquals(dir.getPath(), delete.path);
        assertEquals(Collections.singletonList(b.getPath()), Collections.singletonList(delete.listFileInfo.get(0).getPath()));
    }
}
