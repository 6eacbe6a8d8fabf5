package com.obralix.filemanager.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.obralix.filemanager.observer.WakeupReceiver;

/**
 * Keeps WakeupReceiver registered for the screen turning on, a broadcast that only a receiver
 * registered at run time gets, so the observer service restarts when the device wakes up.
 */
public class ServiceLockScreen extends Service {
    private WakeupReceiver wakeupReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        wakeupReceiver = new WakeupReceiver();
        registerReceiver(wakeupReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(wakeupReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
