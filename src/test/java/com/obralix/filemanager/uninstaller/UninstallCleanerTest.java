/*
 * Tests UninstallIntentReceiver with a package-removed broadcast for a package whose Android/data
 * folder is still on external storage. With the "clean_associated_app_data" preference on, a
 * dialog is shown; its clean button closes the dialog, and the folder is then deleted in the
 * background and a success toast follows. With the preference off, no dialog appears and the
 * folder stays. setUp allows overlay drawing and reports no running processes, and it creates the
 * leftover folder with one file in it before every test.
 */
package com.obralix.filemanager.uninstaller;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UninstallCleanerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder a removed package leaves under Android/data. setUp puts a cache file in it so the
     * folder is not empty.
     */
    private final File leftover = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.gone");

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // the app itself is in the background
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        leftover.mkdirs();
        new FileOutputStream(new File(leftover, "cache.bin")).close();
    }

    @Test
    public void leftoverOfRemovedAppIsOfferedAndDeleted() throws Exception {
        Prefs.put(app, "clean_associated_app_data", true);
        new UninstallIntentReceiver().onReceive(app, removed("com.example.gone"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Pending main-looper work is run before the click so the dialog is fully set up when its
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.button_clean).performClick();
        assertFalse(dialog.isShowing());
        // the dialog is gone: once the files are deleted, the collector may take its context
        dialog = null;
        ShadowDialog.reset();
        // The deletion does not finish on the test thread. This loop polls for up to 500 × 20 ms,
        // about 10 s, until the folder is gone.
        for (int i = 0; i < 500 && leftover.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        System.gc();
        // The toast is posted to the main looper, so each 20 ms round idles that looper. The loop
        // is capped at about 10 s.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(leftover.exists());
        assertEquals(app.getString(R.string.txt_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsOfferedWhileCleaningIsOff() {
        Prefs.put(app, "clean_associated_app_data", false);
        new UninstallIntentReceiver().onReceive(app, removed("com.example.gone"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(leftover.exists());
    }

    /**
     * Builds the removal broadcast with the package name carried in a package: URI, for example
     * package:com.example.gone.
     */
    private static Intent removed(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
    }
}
