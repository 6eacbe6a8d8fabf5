/*
 * Builds and posts status-bar notifications for cloud downloads and uploads and for local copy,
 * move, restore, zip, unzip and delete jobs. Progress methods take a caller-supplied id and mark
 * the notification ongoing and not clearable, so calling again with the same id redraws the same
 * entry. Success methods instead derive an id from the clock, so each result stacks as its own
 * entry. Cancel buttons fire broadcasts whose action names the job type, and tapping most
 * notifications opens MainActivity. Every builder except the delete one uses channel id
 * "Action_File", which createNotificationChannel can register on Android O and later.
 */
package com.obralix.filemanager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.utils.Logger;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.controller.CloudTransferQueue;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanagerpro.v2.R;

public class NotificationHelper {

    /**
     * Wall-clock time of the last download progress notification actually posted. It is static and
     * shared by every call, whatever its notificationId, so two downloads running at once share
     * one once-per-second budget.
     */
    private static long lastProgressTime = 0;

    /**
     * Posts an ongoing download progress bar with a Cancel action whose broadcast carries the
     * item's file_id as FILE_ID. Repeat calls should pass the same notificationId so the bar
     * updates in place.
     */
    public static void showDownloadProgressNotification(Context context, int notificationId,
                                                        CloudFileDownload item, int percent) {
        Logger.debug("Download progress : " + percent);

        // Update the progress notification at most once per second
        long now = System.currentTimeMillis();
        // A call made within 1000 ms of the last posted one returns with nothing shown, even if
        // percent changed. For example, calls at t=0, 400 and 1100 ms post only at 0 and 1100.
        if ((now - lastProgressTime) < 1000) {
            return;
        }
        lastProgressTime = now;

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DOWNLOAD_FILE");
        Bundle bundle = new Bundle();
        bundle.putString("FILE_ID", item.file_id);
        cancelIntent.putExtras(bundle);
        // Request code 0 and a fixed action mean every call resolves to the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in this call's FILE_ID extra.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setSmallIcon(R.drawable.ic_cloud_download_white);
        builder.setAutoCancel(false);
        builder.addAction(R.drawable.ic_action_remove, context.getString(R.string.cancel),
                cancelPendingIntent);
        // Max is 100, so percent is read as a 0–100 share; false keeps the bar determinate.
        builder.setProgress(100, percent, false);
        // The title is the cloud display name from StatusTextHelper plus the downloading label. An
        // unknown type gives an empty name, so the title then starts with " - ".
        String title = StatusTextHelper.getCloudTypeName(context, item.type) + " - "
                + context.getString(R.string.lbl_downloading);
        builder.setContentTitle(title);
        builder.setContentInfo(item.file_name);
        // On Android O and later the file name is also set as sub text, because content info is
        // not shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSubText(item.file_name);
        }
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Replaces the progress view with a finished layout: cancel button hidden, done icon, file
     * name and cloud name. A tap opens MainActivity with the downloaded path.
     */
    public static void showDownloadSuccessNotification(final Context context,
                                                       String filePath, CloudFileDownload item) {

        RemoteViews mContentView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_upload_download);

        mContentView.setViewVisibility(R.id.btn_cancel_upload_download, View.GONE);
        mContentView.setTextViewText(R.id.tv_status, context.getString(R.string.txt_download_success));
        mContentView.setImageViewResource(R.id.iv_status, R.drawable.ic_cloud_done);
        mContentView.setTextViewText(R.id.tv_file_name_notification, item.file_name);
        mContentView.setTextViewText(R.id.tv_cloud_type_notification, StatusTextHelper
                .getCloudTypeName(context, item.type));
        Logger.info("file_path: " + filePath);

        // Casting the millisecond clock to int keeps a new value for calls in different
        // milliseconds. That gives this notification its own slot instead of replacing the
        // progress one.
        int notificationId = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("ACTION_NOTIFICATION");
        resultIntent.putExtra("KEY_PATH_FILE", filePath);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task gets the
        // intent through onNewIntent rather than being recreated.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // PendingIntents are matched by action and request code, not extras, so the per-id request
        // code keeps each notification's KEY_PATH_FILE separate. FLAG_ONE_SHOT lets the tap intent
        // fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(mContentView);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Sound and vibration are OR-ed into defaults after build, so the builder's other defaults
        // stay in place.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Posts a plain text notification with the download-success title and the given text. It has
     * no tap action and auto-cancels, and its id comes from the clock as in the other success
     * methods.
     */
    public static void showSuccessNotification(final Context context, String title) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.txt_download_success));
        builder.setContentText(title);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        int notificationId = (int) System.currentTimeMillis();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Posts or redraws the ongoing upload notification for notificationId, showing file name,
     * cloud name, uploading status and a progress line.
     */
    public static void showUploadProgressNotification(Context context, int notificationId,
                                                      CloudFileUpload item, int percent) {

        RemoteViews mContentView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_upload_download);
        mContentView.setTextViewText(R.id.tv_file_name_notification, item.file_name);
        mContentView.setTextViewText(R.id.tv_cloud_type_notification, StatusTextHelper
                .getCloudTypeName(context, item.type));
        mContentView.setTextViewText(R.id.tv_status, context.getString(R.string.lbl_uploading));
        mContentView.setImageViewResource(R.id.iv_status, R.drawable.ic_cloud_upload);
        // A percent of 0 or more shows as "N%". A negative percent switches to the queue count:
        // with 3 queued uploads the line reads "3 " plus the files-remaining label. With none
        // queued it is blank.
        if (percent >= 0) {
            mContentView.setTextViewText(R.id.tv_progress_notification, percent + "%");
        } else if (CloudTransferQueue.getInstance().getUploadCount() > 0) {
            mContentView.setTextViewText(R.id.tv_progress_notification,
                    CloudTransferQueue.getInstance().getUploadCount() + " "
                            + context.getString(R.string.lbl_files_remaining));
        } else {
            mContentView.setTextViewText(R.id.tv_progress_notification, "");
        }

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_UPLOAD_FILE");
        // Flags 0 with request code 0 reuse any existing PendingIntent for this action; the intent
        // carries no extras, only the action.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, 0);
        mContentView.setOnClickPendingIntent(R.id.btn_cancel_upload_download, cancelPendingIntent);

        // NEW_TASK with CLEAR_TASK clears whatever task MainActivity belongs to and starts it
        // fresh as the new root.
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Action_File");
        builder.setSmallIcon(R.drawable.ic_cloud_upload_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(mContentView);
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The cancel button lives inside the RemoteViews, so it is wired with
        // setOnClickPendingIntent rather than a builder action.
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Shows the upload-finished layout, reusing the upload/download view with the cancel button
     * gone and the done icon. A tap launches MainActivity in a cleared task.
     */
    public static void showUploadSuccessNotification(final Context context,
                                                     CloudFileUpload item) {

        RemoteViews mContentView = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_upload_download);

        mContentView.setViewVisibility(R.id.btn_cancel_upload_download, View.GONE);
        mContentView.setTextViewText(R.id.tv_status, context.getString(R.string.txt_upload_success));
        mContentView.setImageViewResource(R.id.iv_status, R.drawable.ic_cloud_done);
        mContentView.setTextViewText(R.id.tv_file_name_notification, item.file_name);
        mContentView.setTextViewText(R.id.tv_cloud_type_notification, StatusTextHelper
                .getCloudTypeName(context, item.type));

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setAutoCancel(true);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(mContentView);
        builder.setSmallIcon(R.drawable.ic_cloud_done_white);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (notificationManager != null) {
            // The id is taken from the clock at post time, so successive upload results do not
            // overwrite each other or the progress notification.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    /**
     * Posts or redraws an ongoing copy notification that shows source and destination, percent,
     * and a status line of copying, moving or restoring.
     */
    public static void showCopyProgressNotification(Context context, int notificationId,
                                                    String input, String output, int percent,
                                                    boolean isMoving, boolean isRestore) {
        String to = context.getString(R.string.lbl_to);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_notification_copy_files);
        // Source, the "to" label and destination are joined on two lines. trim only strips the
        // outer ends, so an empty output leaves "input  to".
        String textFile = (input + "  " + to + "\n" + output).trim();
        remoteViews.setTextViewText(R.id.tv_file_name_notification, textFile);
        if (percent >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification, percent + "%");
        } else {
            remoteViews.setTextViewText(R.id.tv_progress_notification, "");
        }

        // isRestore is checked after isMoving and overwrites tv_status, so restoring wins when
        // both flags are true.
        if (isMoving) {
            remoteViews.setTextViewText(R.id.tv_status,
                    context.getString(R.string.message_moving));
        } else {
            remoteViews.setTextViewText(R.id.tv_status, context.getString(R.string.txt_copying));
        }

        if (isRestore) {
            remoteViews.setTextViewText(R.id.tv_status, context.getString(R.string.txt_restoring));
        }

        Intent cancelIntent = new Intent();
        // The cancel broadcast carries INPUT_PATH so the receiver can tell which copy job to stop.
        cancelIntent.setAction("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_COPY_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH", input);
        cancelIntent.putExtras(bundle);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

    }

    /**
     * Zip and unzip each send their own cancel action, with the INPUT_PATH extra, to their service.
     */
    public static void showZipProgressNotification(Context context, int notificationId, String input,
                                                   String output, int percent, boolean isUnzip) {
        // Same layout and cancel wiring as the copy notification, using the zip layout and a
        // compressing or extracting status.
        String to = context.getString(R.string.lbl_to);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_zip_files);
        String textFile = (input + "  " + to + "\n" + output).trim();
        remoteViews.setTextViewText(R.id.tv_file_name_notification, textFile);
        if (percent >= 0) {
            remoteViews.setTextViewText(R.id.tv_progress_notification, percent + "%");
        } else {
            remoteViews.setTextViewText(R.id.tv_progress_notification, "");
        }

        if (isUnzip) {
            remoteViews.setTextViewText(R.id.tv_status, context.getString(R.string.msg_etracting));
        } else {
            remoteViews.setTextViewText(R.id.tv_status, context.getString(R.string.lbl_compressing));
        }

        Intent cancelIntent = new Intent();
        // isUnzip selects the extract-cancel action, otherwise the zip-cancel action. The two jobs
        // stay separate even when both use the same INPUT_PATH.
        cancelIntent.setAction(isUnzip ? "com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_EXTRACT_FILES" : "com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_ZIP_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH", input);
        cancelIntent.putExtras(bundle);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "Action_File");
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Posts or redraws an ongoing delete notification for the input path, with a cancel broadcast
     * carrying INPUT_PATH. Unlike copy and zip, it writes no progress text.
     */
    public static void showDeleteProgressNotification(Context context, int notificationId,
                                                      String input, int percent) {
        String to = context.getString(R.string.lbl_to);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_delete_files);
        // With no output part, trim removes the trailing newline and leaves the input path
        // followed by the "to" label.
        String textFile = (input + "  " + to + "\n").trim();
        remoteViews.setTextViewText(R.id.tv_file_name_notification, textFile);

        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.obralix.filemanagerpro.v2.RECEIVER_CANCEL_DELETE_FILES");
        Bundle bundle = new Bundle();
        bundle.putString("INPUT_PATH", input);
        cancelIntent.putExtras(bundle);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                0, cancelIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.btn_cancel_copy, cancelPendingIntent);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // This builder takes no channel id, unlike every other method here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_content_copy_white);
        builder.setAutoCancel(false);
        builder.setContentIntent(resultPendingIntent);
        builder.setContent(remoteViews);
        builder.setOngoing(true);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Registers a channel at default importance with its sound turned off. On Android before O,
     * where channels do not exist, it does nothing.
     */
    public static void createNotificationChannel(Context context, String id, String name,
                                                 String channelDescription) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(channelDescription);
            // Passing null for both sound and audio attributes makes the channel silent.
            channel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
