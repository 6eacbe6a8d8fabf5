/*
 * Robolectric tests that run the file-action services on the test thread and check their effects
 * on files, toasts and broadcasts. ActionWithFileService queues copy jobs and starts one
 * CopyFileService worker at a time, passing it a ResultReceiver under the RECEIVER extra. The
 * worker tests call onHandleIntent directly on CopyFileService, DeleteFilesService, ZipFileService
 * and ExtractFileService, then idle the main looper so that toasts and receiver callbacks posted
 * there run before the asserts. Results are read from the shadow application's record of started
 * services and sent broadcasts, from the latest toast, and from files under the emulated external
 * storage root.
 */
package com.obralix.filemanager.services.localfiles;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileDelete;
import com.obralix.filemanager.models.actionfile.FileExtract;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.actionfile.FileZip;
import com.obralix.filemanager.services.ActionWithFileService;
import com.obralix.filemanager.services.ServiceNotifier;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.FileResult;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The worker queue and the copy, delete, zip and extract workers.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServicesTest {
    /**
     * The Robolectric application, fetched again before each test. Broadcasts and toasts are
     * checked against its string resources.
     */
    private Application app;
    /**
     * Records every service start and broadcast the code under test makes. getNextStartedService
     * pops starts in order, so a null result means nothing else was started.
     */
    private ShadowApplication shadowApp;
    /**
     * The external storage directory of the test environment. Every file the tests create is
     * placed under it.
     */
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Creates the missing parent folders first, because Files.write fails when the parent does not
     * exist. Returns the same file so that the call can be nested inside infos(...).
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Builds FileInfo entries from a full path and a bare name, which is the form the job models'
     * file lists expect.
     */
    private static ArrayList<FileInfo> infos(File... files) {
        ArrayList<FileInfo> list = new ArrayList<>();
        for (File f : files) list.add(new FileInfo(f.getPath(), f.getName()));
        return list;
    }

    /**
     * Lists the actions of all broadcasts sent so far in this test, in send order. Callers check
     * membership or counts.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowApp.getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void queueRunsOneCopyAtATimeAndStopsWhenEmpty() {
        // Only create() runs here. The two startCommand calls use start ids 1 and 2, so the
        // service holds two copy jobs at once.
        ServiceController<ActionWithFileService> controller = Robolectric.buildService(ActionWithFileService.class).create();
        FileCopyMove first = new FileCopyMove();
        FileCopyMove second = new FileCopyMove();
        controller.withIntent(new Intent().putExtra("FILE_COPY", first)).startCommand(0, 1);
        controller.withIntent(new Intent().putExtra("FILE_COPY", second)).startCommand(0, 2);

        // Only one worker start is recorded after two commands, which shows that the second job
        // waits in the queue.
        Intent worker = shadowApp.getNextStartedService();
        assertEquals(CopyFileService.class.getName(), worker.getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());

        // The queue gives the worker its own ResultReceiver. Sending to that receiver stands in
        // for a worker that has finished.
        ResultReceiver receiver = worker.getParcelableExtra("com.obralix.filemanagerpro.v2.RECEIVER");
        Bundle done = new Bundle();
        done.putSerializable("FILE_COPY", first);
        // The first report, code 0 with the finished job in the bundle, makes the queue start the
        // worker for the second job once the looper idles.
        receiver.send(0, done);
        ShadowLooper.idleMainLooper();
        assertEquals(CopyFileService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // The second report arrives with the queue empty, so the service is expected to stop
        // itself.
        receiver.send(0, done);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void copyWorkerCopiesReportsProgressAndRefreshes() throws Exception {
        File a = write(new File(root, "in/a.txt"), "a");
        File target = new File(root, "out");
        target.mkdirs();
        FileCopyMove job = new FileCopyMove();
        job.fileType = "folder";
        job.to = target.getPath();
        job.listFiles = infos(a);
        // A one-element array lets the anonymous receiver write the code. The starting value of -1
        // shows whether the receiver was ever called.
        final int[] code = {-1};
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
            }
        };
        Intent intent = new Intent().putExtra("FILE_COPY", job).putExtra("com.obralix.filemanagerpro.v2.RECEIVER", receiver);
        // create() runs the service's normal setup before onHandleIntent does the copy
        // synchronously. destroy() and the looper idle then deliver the toast and the receiver
        // callback.
        ServiceController<CopyFileService> controller = Robolectric.buildService(CopyFileService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        ShadowLooper.idleMainLooper();

        // A copy leaves the source in place. The toast joins the success text, the item count
        // (here " 1 ") and the file label.
        assertTrue(new File(target, "a.txt").exists());
        assertTrue(a.exists());
        assertEquals(app.getString(R.string.txt_copy_success) + " 1 " + app.getString(R.string.lbl_file), ShadowToast.getTextOfLatestToast());
        // The worker is expected to send show, update and dismiss progress broadcasts plus the
        // fragment refresh. Their order is not checked.
        assertTrue(broadcasts().containsAll(Arrays.asList(ServiceNotifier.ACTION_SHOW_PROGRESS, ServiceNotifier.ACTION_UPDATE_PROGRESS,
                ServiceNotifier.ACTION_DISMISS_PROGRESS, "REFRESH_DATA_FRAGMENT")));
        assertEquals(0, code[0]);
    }

    @Test
    public void restoreMovesRecycleBinItemsBackToTheirFolders() throws Exception {
        // Two files from different folders go to the recycle bin. restoreFiles then queues a copy
        // job, and running that job should put each file back at its original path.
        File file = write(new File(root, "Docs/r.txt"), "r");
        File other = write(new File(root, "Music/s.txt"), "s");
        FileDeleter bin = new FileDeleter(app);
        bin.deleteFiles(infos(file, other));
        BookMarkManager marks = BaseApplication.getInstance().getManager();
        // Bookmarks are added to the trashed items so the test can check that each bookmark
        // follows its file back to the restored path.
        for (FileInfo item : FileDeleter.listTrash()) marks.addBookMark(item);
        bin.restoreFiles(FileDeleter.listTrash());
        Intent queued = shadowApp.getNextStartedService();
        // Only the queued job is carried over and no receiver is attached, so the worker runs
        // without reporting back.
        Intent intent = new Intent().putExtra("FILE_COPY", queued.getSerializableExtra("FILE_COPY"));
        ServiceController<CopyFileService> controller = Robolectric.buildService(CopyFileService.class, intent).create();
        controller.get().onHandleIntent(intent);

        assertTrue(file.exists());
        assertTrue(other.exists());
        assertTrue(FileDeleter.listTrash().isEmpty());
        assertTrue(marks.isBookMarked(file.getAbsolutePath()));
        assertTrue(marks.isBookMarked(other.getAbsolutePath()));
    }

    /**
     * Taps the notification's cancel once the first item is through.
     */
    public static class CancelAfterFirstItem extends CopyFileService {
        /**
         * Runs the real transfer of one item and then sends the copy-cancel broadcast. It idles
         * the main looper so the cancel is handled before the worker moves on to the next item.
         * The first item's result is returned unchanged.
         */
        @Override
        public FileResult transferFile(File file, String sub_dir) {
            FileResult result = super.transferFile(file, sub_dir);
            sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_COPY_FILES"));
            ShadowLooper.idleMainLooper();
            return result;
        }
    }

    @Test
    public void cancelledMoveLeavesTheRemainingItems() throws Exception {
        // A move of two files is cancelled after the first item. The expected outcome is that
        // a.txt ends up in the target, b.txt stays in the source, and the toast reports a count of
        // 1.
        File a = write(new File(root, "m/a.txt"), "a");
        File b = write(new File(root, "m/b.txt"), "b");
        File target = new File(root, "moved");
        FileCopyMove job = new FileCopyMove();
        job.fileType = "folder";
        job.isMoveFiles = true;
        job.to = target.getPath();
        job.listFiles = infos(a, b);
        Intent intent = new Intent().putExtra("FILE_COPY", job);
        // The subclass is built and created like the real worker so that the cancel broadcast it
        // sends reaches the running service.
        Robolectric.buildService(CancelAfterFirstItem.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();

        assertTrue(new File(target, "a.txt").exists());
        assertTrue(b.exists());
        assertEquals(app.getString(R.string.message_move_success) + " 1 " + app.getString(R.string.lbl_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteWorkerDeletesAndEmptyingTheBinSaysSo() throws Exception {
        // First phase: an ordinary file is deleted permanently through the worker, and the
        // one-item success toast is shown.
        File a = write(new File(root, "d/a.txt"), "a");
        FileDelete job = new FileDelete();
        job.listFileInfo = infos(a);
        Intent intent = new Intent().putExtra("FILE_DELETE", job);
        Robolectric.buildService(DeleteFilesService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        assertFalse(a.exists());
        assertEquals(app.getString(R.string.message_delete_success_one_item), ShadowToast.getTextOfLatestToast());

        // Second phase: FileDeleter moves b.txt into the recycle bin and shows its own toast. That
        // toast is saved so the later assertNotEquals can prove a newer toast appeared.
        FileDeleter bin = new FileDeleter(app);
        bin.deleteFiles(infos(write(new File(root, "d/b.txt"), "b")));
        String moved = ShadowToast.getTextOfLatestToast();
        assertEquals(app.getString(R.string.message_moved_to_recycle_bin), moved);
        // The same job object is reused with the bin's contents. Deleting these is expected to
        // remove the recycle-bin folder itself and show the bin-specific message.
        job.listFileInfo = bin.getTrashedFiles();
        intent = new Intent().putExtra("FILE_DELETE", job);
        Robolectric.buildService(DeleteFilesService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        assertFalse(FileDeleter.getRecycleBin().exists());
        assertEquals(app.getString(R.string.message_recycle_bin_done), ShadowToast.getTextOfLatestToast());
        assertNotEquals(moved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteWorkerStartedWithoutAJobStillReportsBack() {
        // With no FILE_DELETE extra the worker still answers the receiver, here with code 1. The
        // copy test's successful run answered with 0.
        final int[] code = {-1};
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
            }
        };
        Intent intent = new Intent().putExtra("com.obralix.filemanagerpro.v2.RECEIVER", receiver);
        ServiceController<DeleteFilesService> controller = Robolectric.buildService(DeleteFilesService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(1, code[0]);
    }

    @Test
    public void zipToastsAndRefreshesOnceAndExtractOpensItsFolder() throws Exception {
        // The zip run is expected to show exactly one toast and send exactly one refresh
        // broadcast. Collections.frequency catches duplicates, which containsAll would miss.
        File a = write(new File(root, "zip/a.txt"), "a");
        FileZip zip = new FileZip();
        zip.pathZip = new File(root, "zip/a.zip").getPath();
        zip.listFiles = infos(a);
        Intent intent = new Intent().putExtra("FILE_ZIP", zip);
        Robolectric.buildService(ZipFileService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, Collections.frequency(broadcasts(), "REFRESH_DATA_FRAGMENT"));

        // The archive just made is extracted into zip/x. The last broadcast must carry that target
        // folder under FILE_EXTRACT.
        FileExtract extract = new FileExtract();
        extract.pathExtractSource = zip.pathZip;
        extract.pathExtractTarget = new File(root, "zip/x").getPath();
        intent = new Intent().putExtra("FILE_EXTRACT", extract);
        Robolectric.buildService(ExtractFileService.class, intent).create().get().onHandleIntent(intent);
        assertTrue(new File(root, "zip/x/a.txt").exists());
        Intent refresh = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        assertEquals(extract.pathExtractTarget, refresh.getStringExtra("FILE_EXTRACT"));
    }

    @Test
    public void eachNotificationCancelReachesItsOwnWorker() {
        // Four workers are created without jobs. Each cancel action should stop only its own
        // worker: zip and delete stop first, extract stops only on its own action, and copy never
        // receives one.
        ServiceController<ZipFileService> zip = Robolectric.buildService(ZipFileService.class).create();
        ServiceController<ExtractFileService> extract = Robolectric.buildService(ExtractFileService.class).create();
        ServiceController<DeleteFilesService> delete = Robolectric.buildService(DeleteFilesService.class).create();
        ServiceController<CopyFileService> copy = Robolectric.buildService(CopyFileService.class).create();
        app.sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_ZIP_FILES"));
        app.sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DELETE_FILES"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(zip.get()).isStoppedBySelf());
        assertTrue(shadowOf(delete.get()).isStoppedBySelf());
        assertFalse(shadowOf(extract.get()).isStoppedBySelf());
        assertFalse(shadowOf(copy.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_EXTRACT_FILES"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(extract.get()).isStoppedBySelf());
    }
}
