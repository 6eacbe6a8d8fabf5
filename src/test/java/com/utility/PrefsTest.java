package com.utility;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obralix.filemanager.util.AppSettings2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Prefs once stood under com.utils, com.utility and com.common with different member names; every
// name must reach the one default SharedPreferences that the settings screen writes.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrefsTest {

    @Test
    public void everyNameSharesTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);

        // written by the settings screen, read by the app through Prefs
        defaults.edit().putBoolean("show_hidden_files", true).commit();
        assertTrue(AppSettings2.isShowHiddenFiles(context));

        // one key, written and read under the different names
        Prefs.putValue(context, "KEY_APP_IS_UNLOCKED", true);
        assertTrue(Prefs.get(context, "KEY_APP_IS_UNLOCKED", false));
        assertTrue(Prefs.getBoolean(context, "KEY_APP_IS_UNLOCKED", false));
        assertTrue(defaults.getBoolean("KEY_APP_IS_UNLOCKED", false));
        Prefs.putBoolean(context, "KEY_APP_IS_UNLOCKED", false);
        assertEquals(false, Prefs.getValue(context, "KEY_APP_IS_UNLOCKED", true));

        Prefs.putString(context, "TREE_URI", "content://tree");
        assertEquals("content://tree", Prefs.get(context, "TREE_URI", ""));
        Prefs.put(context, "EMAIL_RESTORE", "a@b.example");
        assertEquals("a@b.example", Prefs.getString(context, "EMAIL_RESTORE", ""));
        assertEquals("a@b.example", defaults.getString("EMAIL_RESTORE", ""));

        Prefs.put(context, "GET_PRO_APP_VERSION", 3);
        assertEquals(3, defaults.getInt("GET_PRO_APP_VERSION", 0));
        Prefs.put(context, "KEY_LAST_TIME_SHOW_OPEN_APP", 42L);
        assertEquals(42L, Prefs.get(context, "KEY_LAST_TIME_SHOW_OPEN_APP", 0L));
    }
}
