package com.obralix.filemanager.activities.cloud.onedrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obralix.filemanager.activities.cloud.CloudActivity;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.services.UDCloudService;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.localdrive.LocalDriveServer;
import com.utility.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local Drive server and a signed-in local Google account, plus waiting and dialog helpers.
 */
class CloudTestSupport {
    static final String EMAIL = "user@example.com";
    static final String USER = "Test User";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the Drive stand-in and points the app at it; the device holds the local account. */
    static LocalDriveServer startDrive() throws Exception {
        LocalDriveServer server = new LocalDriveServer(Files.createTempDirectory("drive").toFile(), USER, EMAIL);
        Prefs.put(app(), "GOOGLE_DRIVE_ROOT_URL", server.start());
        shadowOf(AccountManager.get(app())).addAccount(new Account(EMAIL, "com.google"));
        shadowOf(app()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        return server;
    }

    static void signedIn() {
        Prefs.put(app(), "GOOGLE_ACCOUNT_NAME", EMAIL);
        Prefs.put(app(), "CLOUD_ACCOUNT_NAME_GOOGLE_DRIVE", USER);
        Prefs.put(app(), "CLOUD_ACCOUNT_EMAIL_GOOGLE_DRIVE", EMAIL);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The cloud screen with Google Drive open, its root listed. */
    static GoogleDriveFragment openDrive(int items) throws InterruptedException {
        return open(0, items);
    }

    /** The cloud screen with the cloud of account row {@code row} open, its root listed. */
    @SuppressWarnings("unchecked")
    static <F extends CloudFragment> F open(int row, int items) throws InterruptedException {
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup accounts = activity.findViewById(com.obralix.filemanagerpro.v2.R.id.ll_cloud_accounts);
        accounts.getChildAt(row).performClick();
        waitFor(() -> {
            CloudFragment fragment = fragment(activity);
            return fragment != null && fragment.adapter != null && fragment.adapter.getItemCount() == items;
        });
        return (F) fragment(activity);
    }

    static CloudFragment fragment(CloudActivity activity) {
        return (CloudFragment) activity.getSupportFragmentManager()
                .findFragmentById(com.obralix.filemanagerpro.v2.R.id.fl_cloud_content);
    }

    static int position(CloudFragment fragment, String name) {
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            if (fragment.adapter.getItem(i).getName().equals(name)) return i;
        }
        return -1;
    }

    /** Picks folder {@code name} in the destination dialog and confirms it. */
    static void chooseFolder(String name) throws InterruptedException {
        waitFor(() -> showing() != null && find(showing().getWindow().getDecorView(), ListView.class) != null);
        ListView list = find(showing().getWindow().getDecorView(), ListView.class);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        waitFor(() -> list.getAdapter().getCount() == 0 || "..".equals(list.getAdapter().getItem(0)));
        confirm(null);
    }

    /** Picks choice {@code which} (0 folder, 1 file) of the create button and names it. */
    static void create(CloudFragment fragment, int which, String name) {
        fragment.getView().findViewById(com.obralix.filemanagerpro.v2.R.id.button_create_folder).performClick();
        showing().getListView().performItemClick(null, which, which);
        confirm(name);
    }

    /** Types into the latest dialog's text field (if any) and presses its positive button. */
    static void confirm(String text) {
        AlertDialog dialog = showing();
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog of the screen still showing; a progress dialog on top of it is passed over. */
    private static AlertDialog showing() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the started transfer host and transfer services, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runTransfer() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == UDCloudService.class) {
                Robolectric.buildService(UDCloudService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen {@code activity} starts, waiting for the transfer that starts it. */
    static Intent startedActivity(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Runs the started transfer hosts, then starts the transfer service they start as Android does:
     * its intent is handled on the service's own worker thread. The service is left running.
     */
    @SuppressWarnings("unchecked")
    static IntentServiceController<IntentService> startTransfer() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()).getComponent().getClassName().equals(UDCloudService.class.getName())) {
            Robolectric.buildService(UDCloudService.class, intent).create().startCommand(0, 1);
        }
        IntentServiceController<IntentService> service = Robolectric.buildIntentService(
                (Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
        service.get().onStartCommand(intent, 0, 1);
        return service;
    }

    /** Waits until the service's worker has handled what it was given, then delivers the results. */
    static void settle(IntentServiceController<IntentService> service) throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        new Handler(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).post(idle::countDown);
        assertTrue("the service does not end", idle.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Downloads {@code first}, then {@code second}, as two lists run by one service: the second
     * starts when the first reports, while the service still runs, so Android hands it to the same.
     */
    static void downloadInTurnOnOneService(CloudFragment fragment, String first, String second) throws Exception {
        fragment.onDownload(Collections.singletonList(fragment.adapter.getItem(position(fragment, first))));
        fragment.onDownload(Collections.singletonList(fragment.adapter.getItem(position(fragment, second))));
        IntentServiceController<IntentService> service = startTransfer();
        settle(service);
        service.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        settle(service);
    }

    static String oneItemDownloaded() {
        return "1 " + app().getString(com.obralix.filemanagerpro.v2.R.string.lbl_item) + " "
                + app().getString(com.obralix.filemanagerpro.v2.R.string.lbl_has_been_download);
    }

    /** A copy of {@code name} the user already has in the download folder. */
    static File downloaded(String name, String text) throws Exception {
        File file = new File(AppSettings.getCloudDownloadPath(app()), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The user's Cancel of the running download, once it has opened its first file. */
    static void cancelDownload(IntentServiceController<IntentService> service) throws InterruptedException {
        CloudFileDownload download = (CloudFileDownload) service.getIntent().getSerializableExtra("CLOUD_FILE_DOWNLOAD");
        File first = new File((download.listFiles == null ? download : download.listFiles.get(0)).local_path);
        waitFor(first::exists);
        app().sendBroadcast(new Intent("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DOWNLOAD_FILE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A named pipe: whoever reads it waits until its writer closes, as on a slow line. */
    static File pipe(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /**
     * Downloads one.txt and two.txt (the user has a copy of two.txt, so the app asks first) and
     * cancels while the service reads one.txt, the {@code pipe}; then ends that file and the service.
     */
    static void downloadAndCancelWhileReading(CloudFragment fragment, File pipe) throws Exception {
        fragment.onDownload(Arrays.asList(fragment.adapter.getItem(position(fragment, "one.txt")),
                fragment.adapter.getItem(position(fragment, "two.txt"))));
        confirm(null);
        IntentServiceController<IntentService> service = startTransfer();
        try (OutputStream writer = new FileOutputStream(pipe)) { // opens once the download reads the pipe
            cancelDownload(service);
        }
        settle(service);
        service.destroy();
    }
}
