/*
 * Wraps a receiver that is registered at run time on the Context given to the constructor. The
 * constructor builds the filter, and register and unregister attach and detach it on that same
 * Context. onReceive turns the phone-state extra into one of three PhoneStateCallback calls.
 */
package com.obralix.filemanager.viewer.audioandvideo.streamservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Forwards phone call states (ringing, idle, off-hook) to one listener. Every other action is
 * ignored.
 */
public class PhoneStateMonitor extends BroadcastReceiver {
    private Context context;
    private IntentFilter filter;
    private PhoneStateCallback listener;

    public interface PhoneStateCallback{
        void onIncomingCall();
        void onCallIdle();
        void onCallOffHook();
    }

    public void setCallback(PhoneStateCallback listener){
        this.listener = listener;
    }

    public PhoneStateMonitor(Context context){
        this.context = context;

        this.filter = new IntentFilter();
        this.filter.addAction(Intent.ACTION_SCREEN_ON);
        this.filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Only this action reaches the listener. The screen and user-present actions are delivered
        // but dropped in onReceive.
        this.filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        this.filter.addAction(Intent.ACTION_USER_PRESENT);
    }

    public void register(){
        this.context.registerReceiver(this,this.filter);
    }

    /**
     * Android throws IllegalArgumentException when the receiver is not currently registered, so
     * each call must follow a register.
     */
    public void unregister(){
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Events that arrive before setCallback is called, or after it is set to null, are
        // dropped.
        if(this.listener == null || !action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // An absent or unknown EXTRA_STATE matches no branch and calls nothing.
        if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            this.listener.onIncomingCall();
        } else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            this.listener.onCallIdle();
        } else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            this.listener.onCallOffHook();
        }
    }
}
