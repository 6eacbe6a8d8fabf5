/*
 * Robolectric tests of file sharing and opening, ringtone setting, the SD-card tree check and the
 * progress dialog, run against an AppCompatActivity that has been set up. The share and open tests
 * read the intents the activity recorded as started. The ringtone test installs FakeMediaStore as
 * the "media" provider and switches the WRITE_SETTINGS app-op between errored and allowed. The
 * progress test registers FileActionProgressReceiver and sends the ServiceNotifier broadcasts,
 * idling the main looper after each one so the dialog reflects it.
 */
package com.obralix.filemanager.util;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.activities.base.browser.FakeMediaStore;
import com.obralix.filemanager.controller.storage.StorageUriHelper;
import com.obralix.filemanager.services.FileActionProgressReceiver;
import com.obralix.filemanager.services.ServiceNotifier;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share, open with, ringtone, the SD-card tree check and the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSharingTest {
    private Activity activity;
    private File root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so that it can start
        // activities and show dialogs.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        root = Environment.getExternalStorageDirectory();
    }

    @Test
    public void shareAndOpenWithHandFilesToOtherAppsThroughTheProvider() throws Exception {
        File a = new File(root, "a.pdf");
        File b = new File(root, "b.jpg");
        a.createNewFile();
        b.createNewFile();
        // Two paths should produce one ACTION_SEND_MULTIPLE intent with two content URIs under the
        // app's own "<package>.provider" authority, not raw file paths.
        FileUtils.shareFilePaths(activity, new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(activity.getPackageName() + ".provider", uris.get(0).getAuthority());

        // The started intent wraps the view intent in EXTRA_INTENT. Its MIME type comes from the
        // .pdf name, giving application/pdf.
        FileUtils.openFileWithApp(a, activity, true);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void ringtoneAsksForTheSettingsPermissionThenSetsTheSound() throws Exception {
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File song = new File(root, "song.mp3");
        song.createNewFile();
        // The song is registered with the fake media store so that getMediaUri can resolve it
        // later.
        media.add(song, 2);
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // When WRITE_SETTINGS is denied, canSetRingtone returns false and starts the system
        // write-settings screen for a result.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        assertFalse(FileShortcutUtils.canSetRingtone(activity, song.getPath()));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once the permission is allowed the check passes. setAsRingtone must then store the
        // song's media URI as the default ringtone.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        assertTrue(FileShortcutUtils.canSetRingtone(activity, song.getPath()));
        FileShortcutUtils.setAsRingtone(activity, song.getPath(), null);
        assertEquals(FileUtils.getMediaUri(activity, song.getPath()),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void onlyTheRootOfARemovableVolumeIsAnSdCardTree() {
        // Only a tree URI that names a volume id followed by an encoded ":" and nothing more
        // counts. A subfolder such as DCIM does not count, and neither does the primary volume.
        String base = "content://com.android.externalstorage.documents/tree/";
        assertTrue(StorageUriHelper.isSdcardUri(base + "1234-5678%3A"));
        assertFalse(StorageUriHelper.isSdcardUri(base + "1234-5678%3ADCIM"));
        assertFalse(StorageUriHelper.isSdcardUri(base + "primary%3A"));
    }

    @Test
    public void progressBroadcastsDriveTheProgressDialog() {
        FileActionProgressReceiver receiver = new FileActionProgressReceiver(activity);
        receiver.register();
        // The second argument of startNotification picks the dialog title; 4 must give the extract
        // label.
        ServiceNotifier.startNotification(activity, 4);
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.btn_extract_file), dialog.getTitleView().getText().toString());
        // The update broadcast carries a progress value and a path, and the dialog's progress must
        // equal the value sent, here 40.
        ServiceNotifier.updateNotification(activity, 40, "/x.zip");
        ShadowLooper.idleMainLooper();
        assertEquals(40, dialog.getCurrentProgress());
        ServiceNotifier.dismissNotification(activity);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
