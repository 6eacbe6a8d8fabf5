/*
 * Runs copy/move, delete, zip and extract jobs, one at a time for each kind, handing each job to
 * its own worker service. onStartCommand reads one job from the Intent extras, appends it to that
 * kind's queue and tries to start it. A job starts only when no job of the same kind is in flight,
 * so the four kinds can run side by side. Workers report back through the shared
 * FileActionResultReceiver. Its result clears the in-flight slot, checks whether everything is
 * finished and starts the next queued job. The queues live only in this service instance.
 */
package com.obralix.filemanager.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.obralix.filemanager.models.actionfile.FileCopyMove;
import com.obralix.filemanager.models.actionfile.FileDelete;
import com.obralix.filemanager.models.actionfile.FileExtract;
import com.obralix.filemanager.models.actionfile.FileZip;
import com.obralix.filemanager.services.localfiles.CopyFileService;
import com.obralix.filemanager.services.localfiles.DeleteFilesService;
import com.obralix.filemanager.services.localfiles.ExtractFileService;
import com.obralix.filemanager.services.localfiles.ZipFileService;
import com.obralix.filemanagerpro.v2.R;
import com.utils.Logger;

import java.util.ArrayList;

public class ActionWithFileService extends Service {
    private Context context;

    /**
     * Pending jobs for each kind, in first-in, first-out order: new jobs are added at the end and
     * taken from index 0.
     */
    private ArrayList<FileCopyMove> copyQueue = new ArrayList<>();
    private ArrayList<FileDelete> deleteQueue = new ArrayList<>();
    private ArrayList<FileZip> zipQueue = new ArrayList<>();
    private ArrayList<FileExtract> extractQueue = new ArrayList<>();

    /**
     * The job currently handed to a worker for each kind, or null when that kind is idle. Only the
     * result receiver sets these back to null.
     */
    private FileCopyMove copyingFile;
    private FileDelete deletingFile;
    private FileZip zippingFile;
    private FileExtract extractingFile;

    /**
     * One receiver instance goes to every worker. Results for all kinds therefore arrive in the
     * same onReceiveResult and are told apart by the key in the result Bundle.
     */
    private FileActionResultReceiver resultReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler binds to the thread running onCreate, the main thread. Results are therefore
        // handled on the same thread as onStartCommand, which keeps all queue and slot access on
        // one thread.
        resultReceiver = new FileActionResultReceiver(new Handler());
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Action_File");
        builder.setSmallIcon(R.mipmap.ic_app)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.message_action_file));

        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, a started service must call startForeground shortly after starting.
        // Each command promotes the service again with the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(34, buildNotification());
        }
        // Only the first matching key is handled, checked in the order copy, delete, zip, extract.
        // An Intent without extras, or with none of these keys, only triggers the foreground call.
        if(intent != null && intent.getExtras() != null){
            Bundle extras = intent.getExtras();
            if (extras.containsKey("FILE_COPY")) {
                FileCopyMove fileCopyMove = (FileCopyMove) extras.getSerializable("FILE_COPY");
                copyQueue.add(fileCopyMove);
                startNextCopy();
            } else if (extras.containsKey("FILE_DELETE")) {
                FileDelete fileDelete = (FileDelete) extras.getSerializable("FILE_DELETE");
                deleteQueue.add(fileDelete);
                startNextDelete();
            } else if (extras.containsKey("FILE_ZIP")) {
                FileZip fileZip = (FileZip) extras.getSerializable("FILE_ZIP");
                zipQueue.add(fileZip);
                startNextZip();
            } else if (extras.containsKey("FILE_EXTRACT")) {
                FileExtract fileExtract = (FileExtract) extras.getSerializable("FILE_EXTRACT");
                extractQueue.add(fileExtract);
                startNextExtract();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //------------------------------------------------
    //------------------ Extract File ----------------
    //------------------------------------------------
    private void startNextExtract() {
        // The job's flag marks it as running, and only the result receiver clears the slot. While
        // a job is out, new jobs of this kind wait in the queue.
        if (extractingFile != null && extractingFile.isExtractFile) {
            return;
        }

        if (!extractQueue.isEmpty()) {
            // The head job is taken, flagged and removed before the worker starts, so the same job
            // is never sent twice.
            extractingFile = extractQueue.get(0);
            extractingFile.isExtractFile = true;
            extractQueue.remove(0);
            Intent intent = new Intent(context, ExtractFileService.class);
            intent.putExtra("FILE_EXTRACT", extractingFile);
            // The result receiver recognises this job's finish by a "FILE_EXTRACT" key in the
            // result Bundle.
            intent.putExtra("com.obralix.filemanagerpro.v2.RECEIVER", resultReceiver);
            context.startService(intent);
        }
    }

    public void startNextZip() {
        if (zippingFile != null && zippingFile.isZipFile) {
            return;
        }
        if (!zipQueue.isEmpty()) {
            zippingFile = zipQueue.get(0);
            zippingFile.isZipFile = true;
            zipQueue.remove(0);
            Intent intent = new Intent(context, ZipFileService.class);
            intent.putExtra("FILE_ZIP", zippingFile);
            intent.putExtra("com.obralix.filemanagerpro.v2.RECEIVER", resultReceiver);
            context.startService(intent);
        }
    }

    //------------------------------------------------
    //------------------ Copy - Move -----------------
    //------------------------------------------------
    public void startNextCopy() {
        Logger.i("startLoadData Copy in Queue");
        if (copyingFile != null && copyingFile.isCopying) {
            return;
        }

        if (!copyQueue.isEmpty()) {
            copyingFile = copyQueue.get(0);
            copyingFile.isCopying = true;
            copyQueue.remove(0);
            // Removes a fixed-id notification before each copy starts. Any failure is logged
            // inside cancelNotification.
            cancelNotification();
            Intent intent = new Intent(context, CopyFileService.class);
            intent.putExtra("FILE_COPY", copyingFile);
            intent.putExtra("com.obralix.filemanagerpro.v2.RECEIVER", resultReceiver);
            context.startService(intent);
        }
    }

    //------------------------------------------------
    //------------------ Delete File -----------------
    //------------------------------------------------
    public void startNextDelete() {
        if (deletingFile != null && deletingFile.isDeleting) {
            return;
        }

        if (!deleteQueue.isEmpty()) {
            Logger.i("startLoadData Delete in Queue");
            deletingFile = deleteQueue.get(0);
            deletingFile.isDeleting = true;
            deleteQueue.remove(0);
            Intent intent = new Intent(context, DeleteFilesService.class);
            intent.putExtra("FILE_DELETE", deletingFile);
            intent.putExtra("com.obralix.filemanagerpro.v2.RECEIVER", resultReceiver);
            context.startService(intent);
        }
    }

    /**
     * Stops only when all four queues are empty and all four slots are null. A finished job of one
     * kind does not stop the service while another kind is still queued or running.
     */
    public void stopIfQueuesEmpty() {
        if (copyQueue.isEmpty() && deleteQueue.isEmpty()
                && extractQueue.isEmpty() && zipQueue.isEmpty() && copyingFile == null
                && deletingFile == null && zippingFile == null && extractingFile == null) {
            stopService();
        }
    }

    private void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }
        this.stopSelf();
    }

    public void cancelNotification() {
        // Errors from the notification manager are logged and ignored, so the copy that follows
        // still starts.
        try {
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(888888);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class FileActionResultReceiver extends ResultReceiver {

        FileActionResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The slot is cleared before the emptiness check, so a finished last job lets the
            // service stop. The startNext call that follows does nothing when its queue is empty.
            if (resultData != null && resultData.containsKey("FILE_COPY")) {
                copyingFile = null;
                stopIfQueuesEmpty();
                startNextCopy();
            } else if (resultData != null && resultData.containsKey("FILE_DELETE")) {
                deletingFile = null;
                stopIfQueuesEmpty();
                startNextDelete();
            } else if (resultData != null && resultData.containsKey("FILE_ZIP")) {
                zippingFile = null;
                stopIfQueuesEmpty();
                startNextZip();
            } else if (resultData != null && resultData.containsKey("FILE_EXTRACT")) {
                extractingFile = null;
                stopIfQueuesEmpty();
                startNextExtract();
            }
        }
    }
}
