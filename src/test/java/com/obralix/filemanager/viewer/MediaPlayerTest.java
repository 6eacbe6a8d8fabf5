/*
 * Tests PlayBackService and YTPlayerActivity with helpers from MediaTestSupport (the app, a
 * service instance, folder FileInfo lists, deliver, idle and names). Each test clears the static
 * PlaybackManager.service before it gets the service, and every player screen it opens is recorded
 * and destroyed in tearDown. Playback is driven through the browser's openFileInList, the control
 * views in PlayBackService.playerControl, media-button intents, a phone-state broadcast and the
 * notification's close action. Each test then checks the queue, the current file, the playing
 * state, and the repeat and shuffle modes.
 */
package com.obralix.filemanager.viewer;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.viewer.audioandvideo.PlaybackManager;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.MediaButtonIntentReceiver;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;
import com.obralix.filemanagerpro.v2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.obralix.filemanager.viewer.MediaTestSupport.app;
import static com.obralix.filemanager.viewer.MediaTestSupport.deliver;
import static com.obralix.filemanager.viewer.MediaTestSupport.folder;
import static com.obralix.filemanager.viewer.MediaTestSupport.idle;
import static com.obralix.filemanager.viewer.MediaTestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private PlayBackService service;
    private final List<ActivityController<YTPlayerActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The static handle is cleared before the service is fetched, so playback set up by an
        // earlier test is not reused.
        PlaybackManager.service = null;
        service = MediaTestSupport.service();
    }

    @After
    public void tearDown() {
        // Destroys every screen opened during the test so that none outlives it.
        for (ActivityController<YTPlayerActivity> screen : screens) screen.destroy();
    }

    private ActivityController<YTPlayerActivity> open(Intent intent) {
        // The screen is recorded for tearDown, and the looper is idled so work posted during setup
        // runs before the caller's checks.
        ActivityController<YTPlayerActivity> screen = Robolectric.buildActivity(YTPlayerActivity.class, intent).setup();
        screens.add(screen);
        idle();
        return screen;
    }

    private View control(int id) {
        // The controls are looked up in the service's static player control view, not in an
        // activity's content view.
        return PlayBackService.playerControl.findViewById(id);
    }

    // Job 1: a media file opened from the browser plays in the player, within the folder's media only.
    @Test
    public void browserOpensPlayerOnTheChosenItemOfTheFolderMedia() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 2 of this folder is clip.mp4. The queue keeps only the media files in folder order
        // (song, clip, tune), so playback starts on clip, the second queue item.
        List<FileInfo> folder = folder("notes.txt", "song.mp3", "clip.mp4", "photo.jpg", "tune.mp3");

        FileUtils.openFileInList(browser, "file", folder, 2, false);
        deliver(service);

        assertEquals(Arrays.asList("song.mp3", "clip.mp4", "tune.mp3"), names(service.getPlayQueue().getItems()));
        assertEquals("clip.mp4", service.getCurrentFile().getName());
        assertTrue(service.isPlaying());
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(YTPlayerActivity.class.getName(), screen.getComponent().getClassName());

        YTPlayerActivity player = open(screen).get();
        assertTrue(PlaybackManager.getPlayerLayout().isAttachedToWindow());
        // The play button pauses the playing file. skip_next then moves to tune.mp3 and plays it.
        control(R.id.control_play_button).performClick();
        assertFalse(service.isPlaying());
        control(R.id.control_skip_next).performClick();
        idle();
        assertEquals("tune.mp3", service.getCurrentFile().getName());
        assertTrue(service.isPlaying());

        // the more-options "Share" entry shares the playing file
        player.onShare(service.getCurrentFile());
        assertEquals(Intent.ACTION_SEND, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(new java.io.File(service.getCurrentFile().path).exists());

        // the favourite button bookmarks the playing file
        control(R.id.ib_favorite).performClick();
        assertTrue(BaseApplication.getInstance().getManager().isBookMarked(service.getCurrentFile().path));
    }

    // Job 2: the service plays on with its notification, media keys and a call pause; close stops it.
    @Test
    public void serviceObeysNotificationMediaKeysAndCalls() throws Exception {
        // Playback starts at queue index 0. The foreground notification's title is the current
        // file name, here a.mp4.
        service.startPlayback(app(), folder("a.mp4", "b.mp4", "c.mp4"), 0);
        deliver(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("a.mp4", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("b.mp4", service.getCurrentFile().getName());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        assertEquals("b.mp4", service.getCurrentFile().getName());

        // A RINGING phone-state broadcast pauses playback.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertFalse(service.isPlaying());

        // The fourth notification action is close. Sending its PendingIntent clears the current
        // file and takes the service out of the foreground.
        Notification.Action close = shadowOf(service).getLastForegroundNotification().actions[3];
        close.actionIntent.send();
        deliver(service);
        assertNull(service.getCurrentFile());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void press(int keyCode) {
        // Wraps an ACTION_DOWN key event in ACTION_MEDIA_BUTTON and hands it straight to the
        // receiver. deliver(service) then runs the resulting service command before the caller
        // asserts.
        new MediaButtonIntentReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        deliver(service);
    }

    // Job 2: leaving the player screen moves playback to the floating window when overlays are allowed.
    @Test
    public void leavingThePlayerMovesPlaybackToTheFloatingWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service.startPlayback(app(), folder("a.mp3", "b.mp3"), 0);
        deliver(service);
        // While the player screen is showing, the player is not attached to the floating window.
        ActivityController<YTPlayerActivity> screen = open(null);
        assertFalse(service.isPlayerAttached());

        screen.pause();
        // The clock is moved 300 ms ahead before delivery, so the move to the floating window is
        // not expected at the moment of the pause.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        deliver(service);
        assertTrue(service.isPlayerAttached());
        assertTrue(service.isPlaying());

        // back on the screen, the player leaves the floating window again
        screen.resume();
        idle();
        assertFalse(service.isPlayerAttached());
        assertTrue(service.isPlaying());
    }

    // Rule: without the floating window, leaving the player screen stops playback.
    @Test
    public void leavingThePlayerWithoutFloatingWindowStops() throws Exception {
        // With overlays denied there is no floating window, so pausing the screen must end
        // playback and clear the current file.
        ShadowSettings.setCanDrawOverlays(false);
        service.startPlayback(app(), folder("a.mp3", "b.mp3"), 0);
        deliver(service);
        ActivityController<YTPlayerActivity> screen = open(null);

        screen.pause();
        deliver(service);
        assertNull(service.getCurrentFile());
        assertFalse(service.isPlaying());
    }

    // Rule: next/previous stop at the ends in repeat mode 0 and wrap in mode 2, which is kept.
    @Test
    public void nextAndPreviousFollowTheRepeatMode() throws Exception {
        // Playback starts at index 2, which is 3.mp3, the last item. In repeat mode 0, next stays
        // on 3.mp3 and shows the last-music toast.
        service.startPlayback(app(), folder("1.mp3", "2.mp3", "3.mp3"), 2);
        deliver(service);
        control(R.id.control_skip_next).performClick();
        assertEquals("3.mp3", service.getCurrentFile().getName());
        assertEquals(app().getString(R.string.msg_last_music), ShadowToast.getTextOfLatestToast());

        // Two presses of the play_queue control take the repeat mode from 0 to 2. Next then wraps
        // to 1.mp3, and previous wraps back to 3.mp3.
        control(R.id.control_play_queue).performClick();
        control(R.id.control_play_queue).performClick();
        assertEquals(2, service.getRepeatMode());
        control(R.id.control_skip_next).performClick();
        assertEquals("1.mp3", service.getCurrentFile().getName());
        control(R.id.control_skip_previous).performClick();
        assertEquals("3.mp3", service.getCurrentFile().getName());
        // A freshly fetched service still reports mode 2, so the repeat mode is kept beyond this
        // instance.
        assertEquals(2, MediaTestSupport.service().getRepeatMode());
    }

    // Rule: at the end of a file the queue advances; at the end of the queue it rewinds and stops.
    @Test
    public void completionAdvancesThenStopsAtTheEnd() throws Exception {
        service.startPlayback(app(), folder("1.mp3", "2.mp3"), 0);
        deliver(service);
        // Moving main-looper time 61 s ahead lets 1.mp3 finish, so the queue advances to 2.mp3 and
        // keeps playing.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("2.mp3", service.getCurrentFile().getName());
        assertTrue(service.isPlaying());
        // A second 61 s reaches the end of the queue. 2.mp3 stays current, rewound to position 0
        // and not playing.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("2.mp3", service.getCurrentFile().getName());
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
    }

    // Rule: shuffle keeps the playing file first; turning it off restores the folder order.
    @Test
    public void shuffleKeepsTheCurrentFileFirstAndUndoes() throws Exception {
        List<FileInfo> files = folder("1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3");
        // Playback starts at index 2, which is 3.mp3. Turning shuffle on must put 3.mp3 first at
        // queue index 0 without dropping any of the five items.
        service.startPlayback(app(), files, 2);
        deliver(service);
        control(R.id.control_play_mod).performClick();
        assertEquals(1, service.getShuffleMode());
        assertEquals("3.mp3", service.getPlayQueue().getItem(0).getName());
        assertEquals(0, service.getQueueIndex());
        assertEquals(5, service.getPlayQueue().size());

        // Turning shuffle off restores the folder order and puts the queue index back on 3.mp3, at
        // index 2.
        control(R.id.control_play_mod).performClick();
        assertEquals(names(files), names(service.getPlayQueue().getItems()));
        assertEquals(2, service.getQueueIndex());
    }
}
