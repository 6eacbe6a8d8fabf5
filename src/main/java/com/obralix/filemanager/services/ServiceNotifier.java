/*
 * Turns file-action progress into three broadcasts: show at the start, update repeatedly, dismiss
 * at the end. The receiver tells them apart only by action string, and the extra keys are public
 * so both sides use the same names.
 */
package com.obralix.filemanager.services;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the progress of a running file action to FileActionProgressReceiver.
 */
public class ServiceNotifier {
    public static final String ACTION_SHOW_PROGRESS = "com.obralix.filemanagerpro.v2.SHOW_PROGRESS";
    public static final String ACTION_UPDATE_PROGRESS = "com.obralix.filemanagerpro.v2.UPDATE_PROGRESS";
    public static final String ACTION_DISMISS_PROGRESS = "com.obralix.filemanagerpro.v2.DISMISS_PROGRESS";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_PATH = "path";

    /**
     * type: 0 copy, 1 move, 2 delete, 3 compress, 4 extract, 5 restore.
     */
    public static void startNotification(Context context, int type) {
        context.sendBroadcast(new Intent(ACTION_SHOW_PROGRESS).putExtra("type", type));
    }

    /**
     * percent is put as a long, so the receiver must read it with getLongExtra; reading it as an
     * int would return the default instead.
     */
    public static void updateNotification(Context context, long percent, String path) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS)
                .putExtra(EXTRA_PROGRESS, percent).putExtra(EXTRA_PATH, path));
    }

    public static void dismissNotification(Context context) {
        context.sendBroadcast(new Intent(ACTION_DISMISS_PROGRESS));
    }
}
