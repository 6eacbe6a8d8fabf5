/*
 * Robolectric tests that open files through FileUtils and check the viewer each one reaches: the
 * audio player plays and pauses, the image viewer pages, shares, deletes and survives a rotation,
 * and the text editor keeps its edits when saving fails. Each test takes the intent that FileUtils
 * started from the shadow application and builds the target activity from it itself. Work that
 * ends off the main thread is awaited by polling: sleep 20 ms, then idle the main looper, at most
 * 100 times, about 2 s.
 */
package com.obralix.filemanager.viewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.services.ActionWithFileService;
import com.obralix.filemanager.services.localfiles.DeleteFilesService;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.viewer.audio.AudioPlayerActivity;
import com.obralix.filemanager.viewer.image.ImageViewPager;
import com.obralix.filemanager.viewer.image.ImageViewerActivity;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.obralix.filemanager.viewer.MediaTestSupport.app;
import static com.obralix.filemanager.viewer.MediaTestSupport.folder;
import static com.obralix.filemanager.viewer.MediaTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {

    // Job 3: a single audio file opens in the stand-alone audio player, which plays and pauses it.
    @Test
    public void audioFileOpensInTheAudioPlayer() throws Exception {
        // This test does not call service(), so it sets the shadow's media info itself before the
        // player opens the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileInfo song = folder("song.mp3").get(0);

        FileUtils.openFile(new File(song.path), host, false);
        // Robolectric records the started activity instead of launching it, so the intent is
        // checked and then used to build the player.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class, intent).create().start();
        AudioPlayerActivity player = screen.get();
        // Idling runs the posted playback start; the pause icon on the toggle shows that the file
        // is playing.
        idle();
        ImageView toggle = player.findViewById(R.id.action_toggle_playpause);
        assertEquals(R.drawable.ic_pause_max, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // A click pauses playback, and the toggle changes to the play icon.
        toggle.performClick();
        assertEquals(R.drawable.ic_play_max, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        screen.destroy(); // its progress timer would go on posting into the next tests
    }

    // Job 4: an image opens in the viewer, which pages through the folder's images from it.
    @Test
    public void imageOpensInTheViewerOnTheFolderImages() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        // The mp3 sits among the images so that it must be left out: four files, three of them
        // images.
        List<FileInfo> folder = folder("a.jpg", "song.mp3", "b.png", "c.jpg");

        // Index 2 is b.png in the full list of four; among the images a.jpg, b.png and c.jpg it is
        // at 1, so the pager opens on item 1 and the title reads 2/3.
        FileUtils.openFileInList(browser, "file", folder, 2, false);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageViewPager pager = viewer.findViewById(R.id.image_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", viewer.getSupportActionBar().getTitle());
        assertEquals("b.png", viewer.getSupportActionBar().getSubtitle());
        // Moving to the last page changes the title to its position, 3/3.
        pager.setCurrentItem(2);
        assertEquals("3/3", viewer.getSupportActionBar().getTitle());

        // the menu's Share entry shares the image
        viewer.onShare(folder.get(3));
        // Sharing starts an ACTION_SEND activity and leaves the file on disk.
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(new File(folder.get(3).path).exists());
    }

    // Job 4: a deleted image leaves the viewer's pages, and the rest stay through a rotation.
    @Test
    public void viewerDropsADeletedImageAndKeepsTheRestOnRotation() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        List<FileInfo> folder = folder("a.jpg", "b.png", "c.jpg");
        // Index 1 opens the viewer on b.png, the image the delete below removes.
        FileUtils.openFileInList(browser, "file", folder, 1, false);
        ActivityController<ImageViewerActivity> screen =
                Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ImageViewerActivity viewer = screen.get();
        ImageViewPager pager = viewer.findViewById(R.id.image_viewpager);

        // The delete asks for confirmation; the dialog's positive button queues the delete job as
        // a started service.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Robolectric does not run started services, so each is built and started by hand: first
        // ActionWithFileService, which in turn starts DeleteFilesService.
        Intent job = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(ActionWithFileService.class, job).create().startCommand(0, 1);
        Intent worker = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(DeleteFilesService.class, worker).create().startCommand(0, 1);
        // The result reaches the pager asynchronously; poll until the page count drops below 3, or
        // until the 100 tries run out.
        for (int i = 0; i < 100 && pager.getAdapter().getCount() == 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(new File(folder.get(1).path).exists());
        List<String> pages = new ArrayList<>();
        // Names are read from the "info" argument of each fragment the manager holds, so the check
        // covers the pages actually kept, not just the adapter count.
        for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
            pages.add(((FileInfo) page.getArguments().getSerializable("info")).getName());
        }
        assertFalse(pages.contains("b.png"));
        assertTrue(pages.contains("c.jpg"));

        // Switching to landscape recreates the activity; the new pager must still hold the two
        // remaining images and show c.jpg, which took the deleted image's place.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        // configurationChange creates a new activity, so the pager and the action bar are looked
        // up again through screen.get().
        pager = screen.get().findViewById(R.id.image_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("c.jpg", screen.get().getSupportActionBar().getSubtitle());
    }

    // Job 5: Back on edited text asks to save; a write that fails keeps the editor and the edits.
    @Test
    public void editorKeepsTheEditsWhenTheWriteFails() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        File memo = new File(folder("memo.txt").get(0).path);
        FileUtils.openFile(memo, browser, false);
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        EditText content = editor.findViewById(R.id.text_editor_content);
        // The editor loads the file in the background; wait until the content view is shown before
        // editing it.
        for (int i = 0; i < 100 && !content.isShown(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Switch to edit mode before typing, so that the new text counts as an unsaved edit.
        shadowOf(editor).clickMenuItem(R.id.text_editor_edit);
        content.setText("draft");
        // With the file and then its folder deleted, the save below cannot write the file.
        memo.delete();
        memo.getParentFile().delete(); // the folder is gone by the time the user saves

        // Back with unsaved edits opens a save prompt; its positive button attempts the write.
        editor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so that the save and its failure handling run before the checks.
        idle();
        // After the failed write the editor stays open and keeps the typed text.
        assertFalse(editor.isFinishing());
        assertEquals("draft", content.getText().toString());
        editor.onBackPressed(); // asks again rather than dropping the edits
        assertFalse(editor.isFinishing());
    }
}
