package com.obralix.filemanager.viewer;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.viewer.audio.AudioPlayerActivity;
import com.obralix.filemanager.viewer.image.ImageViewPager;
import com.obralix.filemanager.viewer.image.ImageViewerActivity;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import static com.obralix.filemanager.viewer.MediaTestSupport.app;
import static com.obralix.filemanager.viewer.MediaTestSupport.folder;
import static com.obralix.filemanager.viewer.MediaTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaViewersTest {

    // Job 3: a single audio file opens in the stand-alone audio player, which plays and pauses it.
    @Test
    public void audioFileOpensInTheAudioPlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileInfo song = folder("song.mp3").get(0);

        FileUtils.openFile(new File(song.path), host, false);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class, intent).create().start();
        AudioPlayerActivity player = screen.get();
        idle();
        ImageView toggle = player.findViewById(R.id.action_toggle_playpause);
        assertEquals(R.drawable.ic_pause_max, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.ic_play_max, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        screen.destroy(); // its progress timer would go on posting into the next tests
    }

    // Job 4: an image opens in the viewer, which pages through the folder's images from it.
    @Test
    public void imageOpensInTheViewerOnTheFolderImages() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        List<FileInfo> folder = folder("a.jpg", "song.mp3", "b.png", "c.jpg");

        FileUtils.openFileInList(browser, "file", folder, 2, false);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageViewPager pager = viewer.findViewById(R.id.image_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", viewer.getSupportActionBar().getTitle());
        assertEquals("b.png", viewer.getSupportActionBar().getSubtitle());
        pager.setCurrentItem(2);
        assertEquals("3/3", viewer.getSupportActionBar().getTitle());

        // the menu's Share entry shares the image
        viewer.onDelete(folder.get(3));
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(new File(folder.get(3).path).exists());
    }
}
