/*
 * Builds and posts the playback service's foreground notification from the service's current file
 * and play state. init must run first: it stores the service, fetches the NotificationManager and
 * creates the channel that every later build names. update rebuilds the whole notification on each
 * call and posts it through startForeground under one fixed id, so each post replaces the last
 * one; cancel leaves the foreground state and removes it. Each button is a PendingIntent that
 * starts the service with an action string, and subclasses supply the style through applyStyle.
 */
package com.obralix.filemanager.viewer.audioandvideo.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.NotificationHelper;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;
import com.obralix.filemanagerpro.v2.R;

/**
 * Foreground notification of the playback service: the playing file's name, with previous,
 * play/pause, next and close actions sent back to the service. Subclasses choose the style.
 */
public abstract class MediaNotifier {
    /**
     * Channel id shared by init, which creates the channel, and by every builder in update.
     */
    static final String CHANNEL_ID = "Media_Player";
    /**
     * The same id is used on every post, so updates replace the shown notification rather than
     * stacking.
     */
    static final int NOTIFICATION_ID = 7001;

    protected PlayBackService service;
    private NotificationManager notificationManager;

    public void init(PlayBackService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = service.getString(R.string.media_player_channel);
        NotificationHelper.createNotificationChannel(service, CHANNEL_ID, name, name);
    }

    public void update() {
        FileInfo file = service.getCurrentFile();
        // With no current file nothing is posted, and a notification that is already showing stays
        // as it was.
        if (file == null) return;
        boolean playing = service.isPlaying();
        // Action order matters: previous, play/pause and next are indices 0, 1 and 2, which the
        // styles show in the compact view.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(playing ? R.drawable.ic_play : R.drawable.ic_pause)
                .setContentTitle(file.getName())
                .setContentIntent(openPlayerIntent())
                .setDeleteIntent(serviceIntent("com.obralix.filemanagerpro.v2.music.service.action.CLOSE"))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_skip_previous, "", serviceIntent("com.obralix.filemanagerpro.v2.video.rewind"))
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play, "", serviceIntent("com.obralix.filemanagerpro.v2.video.togglepause"))
                .addAction(R.drawable.ic_skip_next, "", serviceIntent("com.obralix.filemanagerpro.v2.video.skip"))
                .addAction(R.drawable.ic_action_remove, "", serviceIntent("com.obralix.filemanagerpro.v2.music.service.action.CLOSE"));
        applyStyle(builder);
        // startForeground both posts the notification and keeps the service in the foreground
        // while it is shown.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void cancel() {
        // true removes the notification together with the foreground state.
        service.stopForeground(true);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    protected abstract void applyStyle(NotificationCompat.Builder builder);

    protected PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(service, PlayBackService.class);
        intent.setAction(action);
        // Each button has its own action string and request code, so the four PendingIntents stay
        // distinct and FLAG_UPDATE_CURRENT only refreshes a button's own intent.
        return PendingIntent.getService(service, action.hashCode(), intent, pendingFlags());
    }

    private PendingIntent openPlayerIntent() {
        Intent intent = new Intent(service, YTPlayerActivity.class);
        intent.putExtra("from_intent", true);
        // NEW_TASK is needed to start an activity from the service context; CLEAR_TOP reuses a
        // player already on the stack instead of adding another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(service, 0, intent, pendingFlags());
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE only exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
