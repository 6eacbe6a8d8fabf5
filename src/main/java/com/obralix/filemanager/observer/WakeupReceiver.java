/*
 * Passes each wake-up broadcast to ObserverService.startIfEnabled below Android 8.0 so observation
 * resumes if the settings allow; the intent's contents are not read.
 */
package com.obralix.filemanager.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utils.Logger;

// class to receive event device was woke up
public class WakeupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("Wake up device");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ObserverService.startIfEnabled(context);
        }
    }
}
