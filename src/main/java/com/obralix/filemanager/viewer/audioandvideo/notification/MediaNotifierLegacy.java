package com.obralix.filemanager.viewer.audioandvideo.notification;

import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;

/**
 * Before Android 7.0: media style plus the cancel button that older releases show on it.
 */
public class MediaNotifierLegacy extends MediaNotifier {
    @Override
    protected void applyStyle(NotificationCompat.Builder builder) {
        builder.setStyle(new MediaStyle().setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(serviceIntent("com.obralix.filemanagerpro.v2.music.service.action.CLOSE")));
    }
}
