/*
 * Covers the pattern lock end to end through real activities: setting a pattern, MainActivity
 * starting the unlock screen while the app is locked, and when the KEY_APP_IS_UNLOCKED preference
 * is cleared. Lifecycle calls are stepped by hand in the order Android uses when one activity
 * opens another. That lets the tests check that moving between the app's own screens keeps it
 * unlocked, while leaving the app locks it. started drains the queue of started activities, so
 * each check sees only activities started since the previous call.
 */
package com.obralix.filemanager.passcode;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.setting.SettingActivity;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.passcode.setup.PasswordStorage;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.viewer.MediaTestSupport;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanagerpro.v2.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.lock.themes.custom.pattern.PatternView;
import com.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static com.obralix.filemanager.passcode.LockTestSupport.app;
import static com.obralix.filemanager.passcode.LockTestSupport.draw;
import static com.obralix.filemanager.passcode.LockTestSupport.enableLock;
import static com.obralix.filemanager.passcode.LockTestSupport.idle;
import static com.obralix.filemanager.passcode.LockTestSupport.pattern;
import static com.obralix.filemanager.passcode.LockTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Test
    public void patternSetUpLocksTheAppAndOnlyItUnlocks() {
        ActivityController<SetupPasswordActivity> controller = Robolectric.buildActivity(SetupPasswordActivity.class).setup();
        SetupPasswordActivity setup = controller.get();
        PatternView setupPattern = setup.findViewById(R.id.pv_setup_pattern);
        // The same pattern is drawn twice, to enter it and then to confirm it.
        draw(setupPattern, 0, 1, 2, 5, 8);
        draw(setupPattern, 0, 1, 2, 5, 8);
        ((EditText) setup.findViewById(R.id.edt_email)).setText("owner@example.com");
        setup.findViewById(R.id.layout_submit).performClick();
        assertTrue(setup.isFinishing());
        // The setup screen is torn down before MainActivity starts.
        controller.pause().stop().destroy();

        // With the lock set and the app not yet unlocked, MainActivity starts the unlock screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(started(UnlockAppActivity.class));

        UnlockAppActivity unlock = Robolectric.buildActivity(UnlockAppActivity.class).setup().get();
        // Differs from the saved pattern only in its last dot.
        draw(unlock.findViewById(R.id.pv_pattern_view), 0, 1, 2, 5, 4);
        assertEquals(app().getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        // A failed try reveals the forgot password link.
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.tv_forgot_password).getVisibility());
        assertFalse(unlock.isFinishing());

        draw(unlock.findViewById(R.id.pv_pattern_view), 0, 1, 2, 5, 8);
        assertTrue(unlock.isFinishing());
        // The correct pattern finishes the screen and marks the app unlocked.
        assertTrue(Prefs.get(app(), "KEY_APP_IS_UNLOCKED", false));
    }

    @Test
    public void leavingTheAppLocksItButMovingInsideDoesNot() {
        enableLock(pattern(0, 1, 2, 5), "");
        // Marked unlocked up front, so MainActivity should not ask.
        Prefs.put(app(), "KEY_APP_IS_UNLOCKED", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(started(UnlockAppActivity.class));

        main.get().openActivity(SettingActivity.class);
        // Main pauses, settings starts and resumes, and only then main stops, as in Android, so
        // the stop happens while another app screen is in front.
        main.pause();
        ActivityController<SettingActivity> settings =
                Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup();
        main.stop();
        assertNull(started(UnlockAppActivity.class));

        // the user leaves for another app and comes back
        settings.pause().stop();
        // Settings stopped with no other app screen in front, which cleared the unlocked flag.
        assertFalse(Prefs.get(app(), "KEY_APP_IS_UNLOCKED", true));
        settings.restart().resume();
        assertNotNull(started(UnlockAppActivity.class));
    }

    @Test
    public void theVideoPlayerAsksAfterHomeButNotOnBackToTheBrowser() {
        enableLock(pattern(0, 1, 2, 5), "");
        Prefs.put(app(), "KEY_APP_IS_UNLOCKED", true);
        MediaTestSupport.service();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        File video = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // Opening the mp4 at index 0 of the list starts YTPlayerActivity.
        FileUtils.openFileInList(main.get(), "file", Collections.singletonList(new FileInfo(video.getPath(), video.getName())), 0, false);
        main.pause();
        ActivityController<YTPlayerActivity> player =
                Robolectric.buildActivity(YTPlayerActivity.class, started(YTPlayerActivity.class)).setup();
        main.stop();
        assertNull(started(UnlockAppActivity.class));

        // the user leaves from the player and comes back, then draws the pattern
        player.pause().stop().restart().resume();
        assertNotNull(started(UnlockAppActivity.class));
        player.pause();
        // The unlock screen comes up over the paused player; once the pattern is drawn the player
        // resumes and the unlock screen is torn down.
        ActivityController<UnlockAppActivity> unlock = Robolectric.buildActivity(UnlockAppActivity.class).setup();
        draw(unlock.get().findViewById(R.id.pv_pattern_view), 0, 1, 2, 5);
        player.resume();
        unlock.pause().stop().destroy();

        // Back asks once about the floating player, then returns to the browser unlocked
        player.get().onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog finishes the player.
        assertTrue(player.get().isFinishing());
        // Back follows the same ordering: the player pauses, main restarts and resumes, and only
        // then the player stops, so no unlock is asked for on the return.
        player.pause();
        main.restart().resume();
        player.stop().destroy();
        assertNull(started(UnlockAppActivity.class));
    }

    @Test
    public void setupRefusesShortAndMismatchedPatterns() {
        SetupPasswordActivity setup = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        PatternView setupPattern = setup.findViewById(R.id.pv_setup_pattern);
        TextView state = setup.findViewById(R.id.tv_state_setup_pattern);

        // Three dots are refused outright.
        draw(setupPattern, 0, 1, 2);
        assertEquals(app().getString(R.string.warning_pattern_not_acceptable), state.getText().toString());
        // Two four-dot patterns that differ in the last dot fail the confirm step.
        draw(setupPattern, 0, 1, 2, 5);
        draw(setupPattern, 0, 1, 2, 4);
        assertEquals(app().getString(R.string.pattern_not_matched), state.getText().toString());
        // Lets any posted work finish before the stored state is read.
        idle();
        // Nothing was saved, and the lock stayed off.
        assertEquals("", new PasswordStorage(app()).getSavedPassword().load(app()));
        assertFalse(Prefs.get(app(), "ENABLE_PASSWORD", false));
    }
}
