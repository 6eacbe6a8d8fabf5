/*
 * Launches the app's main screen under Robolectric and follows the screens reachable from home and
 * the drawer. setUp grants storage permissions and allows overlay drawing, so each launch runs the
 * home permission steps unless a test changes them first. launch builds MainActivity from an
 * intent through setup and visible, then calls settle. settle runs the main looper in 200 ms steps
 * with short real sleeps so background work can post back, and waitFor repeats single steps until
 * a condition holds. started consumes one started activity for each check. Two tests read local
 * HTTP servers through get.
 */
package com.obralix.filemanager.activities.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obralix.filemanager.activities.base.browser.FakeMediaStore;
import com.obralix.filemanager.activities.base.browser.FileBrowserFragment;
import com.obralix.filemanager.activities.main.home.view.HomeFragment;
import com.obralix.filemanager.activities.setting.SettingActivity;
import com.obralix.filemanager.activities.storage.StorageActivity;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.passcode.UnlockAppActivity;
import com.obralix.filemanager.webserver.AndroidWebServiceActivity;
import com.obralix.filemanagerpro.v2.R;
import com.obralix.localpromotion.PromotionServer;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as the launcher runs it: BaseApplication, MainActivity with home and drawer, and
 * the screens reached from there.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * The external storage root. Files written under it feed the home counts and the PC transfer
     * server.
     */
    private File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        // Granted up front, so the home screen's permission chain runs through to its end
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // visible attaches the window so clicks and dialogs act as they do on screen. settle then
        // lets the launch's background work finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
        settle();
        return controller;
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    // Runs the main looper while background loads and the ad countdown finish
    static void settle() {
        // 30 steps of 200 ms of looper time make 6 s, plus about 0.6 s of real sleep.
        settle(30);
    }

    private static void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            try {
                // The real sleep gives background threads time to post their results before the
                // next looper step.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    // Runs the main looper until the background work's result shows
    static void waitFor(BooleanSupplier done) {
        // At most 500 single steps, about 100 s of looper time. If the condition still fails after
        // that, the assert fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) settle(1);
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name of the next started activity. With no start it gives "null", and
        // for an intent without a component it gives the intent's string form.
        return intent == null || intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName();
    }

    static File write(File file, String text) throws Exception {
        // Creates parent folders, writes the text as UTF-8 and returns the file so the call can be
        // nested.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private static String get(String url) throws Exception {
        // The \A delimiter makes Scanner read the whole body as one token. An empty body yields no
        // token, so the result is "".
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    // Job 1: the application sets up the bookmark store and the notification channels
    @Test
    public void appStartSetsUpStoreAndChannels() {
        launch();
        assertTrue(app instanceof BaseApplication);
        assertNotNull(BaseApplication.getInstance().getManager());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("Action_File"));
        assertNotNull(nm.getNotificationChannel("Observer"));
    }

    // The lock stays in force: with a password set, a start goes to the unlock screen
    @Test
    public void lockedStartShowsUnlockScreen() {
        Prefs.put(app, "ENABLE_PASSWORD", true);
        assertEquals(UnlockAppActivity.class.getName(), started(launch()));
    }

    // Job 2: home shows counts, storage use and the recent files; a recent row opens its file
    @Test
    public void homeShowsCountsAndRecentFiles() throws Exception {
        // The media store provider is registered under the "media" authority. The image and the
        // zip are added to it, and the image is also bookmarked.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File image = write(new File(storage, "Pictures/a.jpg"), "jpg");
        File zip = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "b.zip"), "zip");
        media.add(image, 1);
        media.add(zip, 0);
        BaseApplication.getInstance().getManager().addBookMark(new FileInfo(image.getPath(), image.getName()));
        MainActivity activity = launch();
        RecyclerView recent = activity.findViewById(R.id.rv_recent_file);
        // The recent list holds 3 entries: the group header and the two files.
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 3);

        assertTrue(shown(activity) instanceof HomeFragment);
        // Each count is 1: the image under images and favorites, and the zip under compress and
        // download.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_count_image)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_count_compress)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_count_download)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tv_count_favorites)).getText().toString());
        // The storage text must read like "x GB/y GB".
        assertTrue(((TextView) activity.findViewById(R.id.tv_internal_storage)).getText().toString().matches(".*GB/.*GB"));
        // the recent list holds today's group and its two files
        recent.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(started(activity).contains(".viewer."));
    }

    // Job 2: the tiles reach their screens
    @Test
    public void homeTilesOpenScreens() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ll_setting_home).performClick();
        assertEquals(SettingActivity.class.getName(), started(activity));
        activity.findViewById(R.id.ll_store_home).performClick();
        assertEquals(StorageActivity.class.getName(), started(activity));
        // The image tile replaces home with a file browser, which only shows in the container
        // after settle.
        activity.findViewById(R.id.btn_image_home).performClick();
        settle();
        assertTrue(shown(activity) instanceof FileBrowserFragment);
    }

    // Job 3: storage permission first; a refusal shows the dialog that cannot be dismissed
    @Test
    public void storagePermissionIsAskedAndRefusalExplained() {
        // With write permission denied, the launch requests it. Answering the home fragment with
        // request code 1003 and DENIED brings up the explanation dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shown(activity).onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    // Job 3: then the overlay permission (1002), asked once
    @Test
    public void overlayPermissionFollows() {
        // With overlays not allowed, the launch opens the overlay settings screen for a result.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
    }

    // Job 4: drawer rows reach their screens; the SD card row shows only with an SD card
    @Test
    public void drawerRowsReachTheirScreens() {
        MainActivity activity = launch();
        // Rows and screens are paired by index, and each click is checked against the next started
        // activity.
        int[] rows = {R.id.ll_settings, R.id.ll_store_settings, R.id.ll_PcFile_Settings};
        Class<?>[] screens = {SettingActivity.class, StorageActivity.class, AndroidWebServiceActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(activity));
        }
        activity.findViewById(R.id.ll_documents_settings).performClick();
        settle();
        assertTrue(shown(activity) instanceof FileBrowserFragment);
        activity.findViewById(R.id.ll_home_settings).performClick();
        settle();
        assertTrue(shown(activity) instanceof HomeFragment);
        // The test environment has no SD card, so that row is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sdcard_settings).getVisibility());
    }

    // Job 5: the intents MainActivity routes, also when they arrive at a running screen
    @Test
    public void intentsAreRouted() {
        // ACTION_SETTING keeps home in the container and also starts the settings screen.
        MainActivity activity = launch(new Intent("ACTION_SETTING")).get();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(SettingActivity.class.getName(), started(activity));

        ActivityController<MainActivity> running = launch(new Intent(Intent.ACTION_MAIN));
        // A running activity that gets ACTION_LARGE through newIntent switches to a file browser
        // after settle.
        running.newIntent(new Intent("ACTION_LARGE"));
        settle();
        assertTrue(shown(running.get()) instanceof FileBrowserFragment);
    }

    // Job 6: back in a single-action mode leaves the screen; in normal mode it asks first
    @Test
    public void backFinishesSingleActionAndAsksOtherwise() {
        // Launched with this action, back finishes the screen at once. A normal launch shows a
        // dialog first, and only its positive button finishes.
        MainActivity single = launch(new Intent("ACION_RECENT_FILE")).get();
        single.onBackPressed();
        assertTrue(single.isFinishing());

        MainActivity normal = launch();
        normal.onBackPressed();
        assertFalse(normal.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(normal.isFinishing());
    }

    // Job 7: the launch counter brings the pro prompt on the third start; buying opens the store
    @Test
    public void thirdLaunchShowsProPrompt() {
        // With the counter at 2 before launch, the prompt shows and the counter reads 5
        // afterwards.
        Prefs.put(app, "GET_PRO_APP_VERSION", 2);
        MainActivity activity = launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(5, Prefs.get(app, "GET_PRO_APP_VERSION", 0));
        // Buying sets the disable flag and opens a VIEW intent. A further launch leaves the
        // counter at 5.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Prefs.get(app, "GET_PRO_APP_VERSION_DISABLE", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        launch();
        assertEquals(5, Prefs.get(app, "GET_PRO_APP_VERSION", 0)); // counting stopped
    }

    // Job 12: junk cleaner asks the promotion server and opens the cleaner; a failed request
    // still hides the spinner
    @Test
    public void junkCleanerAsksPromotionServer() throws Exception {
        // A local promotion server answers the request. The spinner shows until the reply, and
        // then the link ending in the returned package id opens.
        PromotionServer server = PromotionServer.startLocal();
        MainActivity activity = launch();
        activity.findViewById(R.id.ll_junk_clean_settings).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar_main).getVisibility());
        waitFor(() -> activity.findViewById(R.id.progressbar_main).getVisibility() == View.GONE);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("id=com.example.cleaner"));

        // With the server stopped, the spinner still hides, and a link containing "developer?id="
        // opens instead.
        server.stop();
        activity.findViewById(R.id.ll_junk_clean_settings).performClick();
        waitFor(() -> activity.findViewById(R.id.progressbar_main).getVisibility() == View.GONE);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("developer?id="));
    }

    // Job 10: the storage screen shows apps and audio use
    @Test
    public void storageScreenShowsUsage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.ll_store_settings).performClick();
        // The storage screen is built from the intent the row started, and its list must show two
        // groups.
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        android.widget.ExpandableListView list = storage.findViewById(R.id.elv_storage_usage);
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    // Job 11: PC transfer serves the device's files over HTTP while its screen is open
    @Test
    public void pcTransferServesFiles() throws Exception {
        write(new File(storage, "Documents/note.txt"), "hello");
        MainActivity activity = launch();
        activity.findViewById(R.id.ll_PcFile_Settings).performClick();
        ActivityController<AndroidWebServiceActivity> web = Robolectric.buildActivity(AndroidWebServiceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        String address = ((TextView) web.get().findViewById(R.id.tv_address_web)).getText().toString();
        String local = address.replaceFirst("//[^:]+:", "//127.0.0.1:");
        // A folder path returns a listing that names note.txt. The file path returns its body.
        assertTrue(get(local + "Documents/").contains("note.txt"));
        assertEquals("hello", get(local + "Documents/note.txt"));
        web.destroy();
    }
}
