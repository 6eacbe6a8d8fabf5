/*
 * Exercises CloudTransferQueue directly. Tests build queue records with the two factory helpers,
 * enqueue them and drive the queue with its startNext and finish calls. They then check what
 * actually ran by reading the service intents Robolectric recorded as started. Receivers are
 * passed as null because only started intents and counts are inspected. The notification test is
 * the one that uses the shared instance instead of a fresh queue, and it expects the helper's text
 * to show that queue's count.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.services.UDCloudService;
import com.obralix.filemanager.services.download.DownloadGoogleFileService;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanagerpro.v2.R;
import com.onedrive.sdk.extensions.IOneDriveClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static com.obralix.filemanager.activities.cloud.onedrive.CloudTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transfer queue's rules: one transfer at a time in order, duplicates dropped, the upload
 * slot freed when OneDrive has no client yet, and the upload notification's count.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTransferRulesTest {

    /**
     * The id is used as both file_id and file_name, so two records made from the same id are the
     * duplicates the queue is expected to drop.
     */
    private static CloudFileDownload download(String id) {
        CloudFileDownload download = new CloudFileDownload();
        download.type = "GOOGLE_DRIVE";
        download.file_id = id;
        download.file_name = id;
        download.action_when_done = "";
        return download;
    }

    /**
     * item_id repeats folder_id, and paths holds one fixed entry, so uploads made here differ only
     * by type and folder unless a test replaces paths.
     */
    private static CloudFileUpload upload(String type, String folder) {
        CloudFileUpload upload = new CloudFileUpload();
        upload.type = type;
        upload.item_id = folder;
        upload.folder_id = folder;
        upload.paths = Collections.singletonList("/x");
        return upload;
    }

    @Test
    public void downloadsRunOneAtATimeInOrderAndDuplicatesAreDropped() {
        CloudTransferQueue queue = new CloudTransferQueue();
        queue.setContext(app());
        UDCloudService.CloudDownloadResultReceiver receiver = null;
        queue.enqueueDownload(app(), download("a"));
        queue.enqueueDownload(app(), download("b"));
        // The third enqueue repeats "a" while it is still queued, so the count stays at 2.
        queue.enqueueDownload(app(), download("a"));
        assertEquals(2, queue.getDownloadCount());

        // The second call comes while "a" holds the slot and must start nothing; the assertNull
        // below checks that only one service intent was recorded.
        queue.startNextDownload(app(), receiver);
        queue.startNextDownload(app(), receiver);
        Intent first = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadGoogleFileService.class.getName(), first.getComponent().getClassName());
        assertEquals("a", ((CloudFileDownload) first.getSerializableExtra("CLOUD_FILE_DOWNLOAD")).file_id);
        assertNull(shadowOf(app()).getNextStartedService());

        // The finish report carries a new record with id "a", not the queued object; the queue
        // must still treat it as the running download, or "b" would not start.
        Bundle result = new Bundle();
        result.putSerializable("CLOUD_FILE_DOWNLOAD", download("a"));
        queue.onDownloadFinished(app(), 1, result);
        queue.startNextDownload(app(), receiver);
        assertEquals("b", ((CloudFileDownload) shadowOf(app()).getNextStartedService().getSerializableExtra("CLOUD_FILE_DOWNLOAD")).file_id);
    }

    @Test
    public void oneDriveUploadWithoutClientWaitsAndLeavesTheSlotFree() {
        CloudTransferQueue queue = new CloudTransferQueue();
        queue.setContext(app());
        UDCloudService.CloudUploadResultReceiver receiver = null;
        queue.enqueueUpload(app(), upload("ONE_DRIVE", "f"));
        // With no OneDrive client set, no service starts, yet the upload stays queued (count 1).
        queue.startNextUpload(app(), receiver);
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(1, queue.getUploadCount());

        // A proxy that returns null from every method gives the queue a non-null client without
        // any network.
        IOneDriveClient client = (IOneDriveClient) Proxy.newProxyInstance(IOneDriveClient.class.getClassLoader(),
                new Class[]{IOneDriveClient.class}, (proxy, method, args) -> null);
        queue.setOneDriveClient(new AtomicReference<>(client));
        // The same upload now starts, which shows the earlier attempt did not leave the upload
        // slot marked busy.
        queue.startNextUpload(app(), receiver);
        assertEquals("com.obralix.filemanager.services.upload.UploadFileOneDriveService",
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void uploadNotificationCountsTheQueuedUploads() {
        // Shared instance: two queued uploads should read as "2" in the notification, while the
        // upload passed in as current is not counted.
        CloudTransferQueue queue = CloudTransferQueue.getInstance();
        queue.enqueueUpload(app(), upload("GOOGLE_DRIVE", "one"));
        queue.enqueueUpload(app(), upload("GOOGLE_DRIVE", "two"));
        CloudFileUpload current = upload("GOOGLE_DRIVE", "three");
        current.file_name = "x";
        // 2222 is only the id the notification is looked up by below.
        NotificationHelper.showUploadProgressNotification(app(), 2222, current, -1);

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2222);
        // Inflates the notification's RemoteViews so its text view can be read like an ordinary
        // view.
        View view = notification.contentView.apply(app(), null);
        assertEquals("2 " + app().getString(R.string.lbl_files_remaining),
                ((TextView) view.findViewById(R.id.tv_progress_notification)).getText().toString());
    }

    @Test
    public void batchesOfOtherFilesAndUploadsOfOtherFilesToOneFolderAreAllQueued() {
        CloudTransferQueue queue = new CloudTransferQueue();
        for (String id : new String[]{"a", "b"}) {
            // The outer batch records are alike (null id); only the file in listFiles differs, and
            // both batches must stay queued, as must the two BOX uploads to folder "f" that differ
            // only in paths.
            CloudFileDownload batch = download(null);
            batch.listFiles = Collections.singletonList(download(id));
            queue.enqueueDownload(app(), batch);
            CloudFileUpload upload = upload("BOX", "f");
            upload.paths = Collections.singletonList("/" + id);
            queue.enqueueUpload(app(), upload);
        }
        assertEquals(2, queue.getDownloadCount());
        assertEquals(2, queue.getUploadCount());
    }
}
