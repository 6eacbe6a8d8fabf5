package com.obralix.filemanager.viewer.audioandvideo.notification;

import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

/**
 * Android 7.0 and later: media style with previous, play/pause and next in the compact view.
 */
public class MediaNotifierApi24 extends MediaNotifier {
    @Override
    protected void applyStyle(NotificationCompat.Builder builder) {
        builder.setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2));
    }
}
