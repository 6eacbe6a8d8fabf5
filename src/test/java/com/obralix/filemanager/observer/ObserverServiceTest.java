/*
 * Drives ObserverService by hand. The app's calls queue start intents on the shadow application,
 * and deliver passes each one to the single service instance built in setUp, idling the main
 * looper in between. Real file writes in the watched storage folders raise watch events, which the
 * service turns into further intents. Those intents lead to a notice dialog whose list opens
 * MainActivity, or to nothing for untracked paths and app data folders. Other tests reach into the
 * service's private observers map, or hold back the folder scan to control when watches start.
 */
package com.obralix.filemanager.observer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service gets the intents the app sends it as the system would hand them over; the folder
 * watch is Robolectric's FileObserver (java.nio WatchService on the real folder).
 */
@RunWith(RobolectricTestRunner.class)
public class ObserverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private ObserverService service;

    @Before
    public void startWatching() throws Exception {
        // Overlay drawing is reported as allowed, and the new file notice is switched on before
        // the service starts.
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.put(app, "notify_new_file", true);
        // Both folders exist before the service starts so the scan finds them; write creates no
        // parent folders.
        new File(storage, "Download").mkdirs();
        new File(storage, "Android/data/com.example.app").mkdirs();
        // the folder scan runs in line here, so its watches have started once the intents are delivered
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ObserverService.startIfEnabled(app);
        // Robolectric does not run started services by itself, so this one instance is kept and
        // fed the queued intents.
        service = Robolectric.buildService(ObserverService.class).create().get();
        // Delivers the start intent queued by startIfEnabled; the scan runs in line, so watches
        // are active when this returns.
        deliver();
    }

    @Test
    public void newFileIsNoticedAndOpensFromTheNotice() throws Exception {
        File report = write(new File(storage, "Download/report.pdf"));
        // Waits for the watch's intent about report.pdf and hands it to the service.
        awaitEvent();
        // Moves the main looper clock forward five seconds so any delayed work that shows the
        // notice has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        RecyclerView list = notice.findViewById(R.id.list_file);
        // Nothing lays out the dialog's RecyclerView here, so it is measured and laid out by hand
        // to create its first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ACTION_OPEN_FILE", open.getAction());
        assertEquals(report.getPath(), open.getStringExtra("KEY_PATH_FILE"));

        // The stop all action makes the service stop itself once the intent is delivered.
        ObserverService.sendServiceAction(app, "com.obralix.filemanager.stop_observe_all");
        deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ignoredPathsAndAppDataFoldersAreNotNoticed() throws Exception {
        File saved = new File(storage, "Download/saved.pdf");
        // The path is untracked before the file exists, so its later create event must not lead to
        // a notice.
        ObserverService.sendUntrackPath(app, saved.getPath());
        deliver();
        write(saved);
        // The watch still reports saved.pdf, so awaitEvent waits for that intent and delivers it.
        awaitEvent();
        write(new File(storage, "Android/data/com.example.app/cache.pdf"));
        // No intent is expected for the app data folder, so this only gives the watch thread time
        // instead of waiting for one.
        Thread.sleep(300);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewSubfolderIsHandedToTheService() throws Exception {
        // The observers map is private and keyed by folder path, so it is read by reflection.
        Field field = ObserverService.class.getDeclaredField("observers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        FileObserver download = ((Map<String, FileObserver>) field.get(service)).get(storage + "/Download");
        // a folder's events carry the kernel's IN_ISDIR bit
        download.onEvent(FileObserver.CREATE | 0x40000000, "Trips");
        // The Download observer does not watch the new subfolder itself; it starts the service
        // with add_path and the subfolder's full path.
        Intent add = shadowOf(app).getNextStartedService();
        assertEquals("com.obralix.filemanager.add_path", add.getAction());
        assertEquals(storage + "/Download/Trips", add.getStringExtra("path"));
    }

    @Test
    public void aStopWhileTheFolderScanRunsLeavesNothingWatched() throws Exception {
        // Watches from setUp are stopped first, so only the restart below could set any up.
        ObserverService.sendServiceAction(app, "com.obralix.filemanager.stop_observe_all");
        deliver();
        List<Runnable> scans = new ArrayList<>();
        // Scans are now collected instead of run, so the stop can be delivered while a scan is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ObserverService.startIfEnabled(app);
        deliver();
        ObserverService.sendServiceAction(app, "com.obralix.filemanager.stop_observe_all");
        deliver();
        // The held scans run only after the stop, and idling lets their main thread follow-up run
        // too.
        scans.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        write(new File(storage, "Download/late.pdf"));
        Thread.sleep(300);
        // A file written after the late scan starts no service, so that scan left no watch in
        // place.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * Writes 1024 zero bytes; the folder must already exist.
     */
    private static File write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        return file;
    }

    /** Waits for the watch to report a file, then hands the reports to the service. */
    private void awaitEvent() throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, and only peeks, so the intent stays
        // queued for deliver.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
        }
        deliver();
    }

    /**
     * Drains the queue in order and idles the main looper after each intent. Work posted by one
     * intent runs before the next is handled, and intents started along the way are delivered too.
     */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
