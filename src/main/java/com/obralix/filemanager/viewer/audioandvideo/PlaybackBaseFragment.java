/*
 * Activity base class that binds to the playback service through PlaybackManager for its whole
 * lifetime and fans playback callbacks out to a list of PlaybackListeners. onCreate binds and
 * keeps the returned token, which onDestroy hands back to unbind. Connect and disconnect are
 * forwarded to two empty hooks that subclasses can override. A nested BroadcastReceiver turns
 * player broadcast actions into the same callbacks, and onDestroy unregisters it only when the
 * receiverRegistered flag says it was registered.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.obralix.filemanager.viewer.audioandvideo.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class PlaybackBaseFragment extends BaseActivity
        implements PlaybackListener {

    public static final String TAG = "b";

    /**
     * Receives every playback callback this activity gets; null entries are tolerated and skipped.
     */
    private final ArrayList<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
    private PlaybackManager.ServiceBinding serviceToken;
    private PlaybackReceiver receiver;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is needed later by unbind in onDestroy, so binding happens once per activity
        // instance.
        serviceToken = PlaybackManager.bind(this, new ServiceConnection() {
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                PlaybackBaseFragment.this.onPlaybackServiceConnected();
            }

            public void onServiceDisconnected(final ComponentName name) {
                PlaybackBaseFragment.this.onPlaybackServiceDisconnected();
            }
        });
    }

    /**
     * Empty hook run when the service connection comes up; subclasses override it to start using
     * the service.
     */
    public void onPlaybackServiceConnected() {
    }

    public void onPlaybackServiceDisconnected() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlaybackManager.unbind(serviceToken);
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void detachPresenter() {

    }

    @Override
    public void onMetaChanged() {
        // Each of the six callbacks relays to every listener in list order; the activity does
        // nothing else with the event.
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onMetaChanged();
            }
        }
    }

    @Override
    public void onQueueChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onQueueChanged();
            }
        }
    }

    @Override
    public void onPlayStateChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onPlayStateChanged();
            }
        }
    }

    @Override
    public void onMediaStoreChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onMediaStoreChanged();
            }
        }
    }

    @Override
    public void onRepeatModeChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onRepeatModeChanged();
            }
        }
    }

    @Override
    public void onShuffleModeChanged() {
        for (final PlaybackListener listener : listeners) {
            if (listener != null) {
                listener.onShuffleModeChanged();
            }
        }
    }

    private static final class PlaybackReceiver extends BroadcastReceiver {

        /**
         * Held weakly so a pending broadcast does not keep a destroyed activity alive; a cleared
         * reference makes onReceive do nothing.
         */
        private WeakReference<PlaybackBaseFragment> owner;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final PlaybackBaseFragment parent = owner.get();
            if (parent != null) {
                // Each known action maps to exactly one callback; any other action matches no case
                // and is ignored.
                switch (action) {
                    case "com.obralix.filemanagerpro.v2.metachanged":
                        parent.onMetaChanged();
                        break;
                    case "com.obralix.filemanagerpro.v2.queuechanged":
                        parent.onQueueChanged();
                        break;
                    case "com.obralix.filemanagerpro.v2.playstatechanged":
                        parent.onPlayStateChanged();
                        break;
                    case "com.obralix.filemanagerpro.v2.repeatmodechanged":
                        parent.onRepeatModeChanged();
                        break;
                    case "com.obralix.filemanagerpro.v2.shufflemodechanged":
                        parent.onShuffleModeChanged();
                        break;
                    case "com.obralix.filemanagerpro.v2.mediastorechanged":
                        parent.onMediaStoreChanged();
                        break;
                }
            }
        }
    }
}
