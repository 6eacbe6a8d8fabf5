/*
 * Hands any received broadcast to ObserverService.startIfEnabled, which starts what the stored
 * settings allow; from Android 8.0 on it does nothing, and the intent itself is never read.
 */
package com.obralix.filemanager.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utils.Logger;

// Receiver that starts the observer service on devices below Android 8.0
public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ObserverService.startIfEnabled(context);
        }
    }
}
