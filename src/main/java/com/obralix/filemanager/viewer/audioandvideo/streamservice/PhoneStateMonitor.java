package com.obralix.filemanager.viewer.audioandvideo.streamservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Forwards screen on, screen off and user-present broadcasts to one listener. Every other action
 * is ignored.
 */
public class PhoneStateMonitor extends BroadcastReceiver {
    private Context context;
    private IntentFilter filter;
    private PhoneStateCallback listener;

    public interface PhoneStateCallback{
        void onScreenOff();
        void onScreenOn();
        void onUserPresent();
    }

    public void setListener(PhoneStateCallback listener){
        this.listener = listener;
    }

    public PhoneStateMonitor(Context context){
        this.context = context;

        this.filter = new IntentFilter();
        this.filter.addAction(Intent.ACTION_SCREEN_ON);
        this.filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.filter.addAction(Intent.ACTION_ANSWER);
        this.filter.addAction(Intent.ACTION_USER_PRESENT);
    }

    /**
     * Must be paired with unregister on the same instance. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public void register(){
        this.context.registerReceiver(this,this.filter);
    }

    public void unregister(){
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Events that arrive before setListener is called, or after it is set to null, are
        // dropped.
        if(this.listener == null) return;

        if(action.equals(Intent.ACTION_SCREEN_OFF)) {
            this.listener.onScreenOff();
        } else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            this.listener.onScreenOn();
        } else if(action.equals(Intent.ACTION_USER_PRESENT)) {
            this.listener.onUserPresent();
        }
    }
}
