/*
 * Reaches the settings screen the way a user does and works its preferences by clicking their list
 * rows. setUp first grants the storage permissions and overlay drawing, then builds MainActivity.
 * It clicks the drawer's settings row and builds a visible SettingActivity from the intent that
 * click starts. Each step then runs the main looper two seconds ahead, so posted work and dialogs
 * settle before the next assert. The tests follow the lock setup and recovery address, the
 * hidden-files switch, and a language change that restarts the main screen through
 * ChangeLanguageActivity.
 */
package com.obralix.filemanager.activities.setting;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.activities.base.ChangeLanguageActivity;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.language.LanguageHelper;
import com.obralix.filemanager.passcode.setup.SetupPasswordActivity;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the drawer's settings row opens it, and the language change it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity is built, so it starts with these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_settings).performClick();
        // The activity is made visible so the preference list can be laid out with rows for click
        // to find.
        controller = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
        activity = controller.get();
        // The framework fragment manager is used because the screen's fragment is held in
        // R.id.container there.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        idle();
    }

    private static void idle() {
        // Moves the main looper's clock two seconds ahead, running messages posted with a delay
        // inside that window as well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    // Clicks the row of the preference as the user would
    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A match is by identity with the adapter's items, so a key with no preference gives null
        // and clicks nothing. performItemClick goes through the list's item-click path, as a tap
        // would.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        idle();
    }

    private static String started(Activity activity) {
        // Takes the next started intent from the shadow's queue. If nothing was started, the null
        // result throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // Job 8: the lock setup is reached from settings; recovery e-mail shows only once a lock is set, then sets the address
    @Test
    public void settingsStartLockSetup() {
        // Before any lock is set, the recovery row is not on the screen.
        assertNull(fragment.findPreference("recovery_email"));
        click("passcode_setup");
        assertEquals(SetupPasswordActivity.class.getName(), started(activity));

        // back from the setup with a lock set: the recovery row opens its dialog and keeps the address
        Prefs.put(app, "ENABLE_PASSWORD", true);
        Prefs.put(app, "KEY_APP_IS_UNLOCKED", true);
        // Pausing and resuming mimics coming back from the setup screen. The recovery row is
        // expected to be present after resume reads the two flags just written.
        controller.pause().resume();
        idle();
        click("recovery_email");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("me@mail.example");
        // The address is read straight from the EMAIL_RESTORE pref once the button is clicked.
        dialog.findViewById(R.id.btn_change_recover).performClick();
        assertEquals("me@mail.example", Prefs.getString(app, "EMAIL_RESTORE", ""));
    }

    // Job 8: the hidden-files switch is the setting the file lists read
    @Test
    public void hiddenFilesSwitchReachesFileLists() {
        // One click is expected to turn the switch on, so it starts off in a fresh app.
        click("show_hidden_files");
        assertTrue(AppSettings.isShowHiddenFiles(app));
    }

    // Job 9: a new language is saved and the main screen starts again
    @Test
    public void languageChangeRestartsMainScreen() {
        click("LANGUAGE_SELECTED");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The test expects index 1 of the language list to save "en".
        dialog.setSelectedIndex(1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("en", LanguageHelper.getSavedLanguage(app));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangeLanguageActivity.class.getName(), restart.getComponent().getClassName());
        // Building ChangeLanguageActivity from the captured intent runs its start-up. That
        // start-up must start MainActivity and finish this activity.
        Activity change = Robolectric.buildActivity(ChangeLanguageActivity.class, restart).setup().get();
        assertEquals(MainActivity.class.getName(), started(change));
        assertTrue(change.isFinishing());
    }
}
