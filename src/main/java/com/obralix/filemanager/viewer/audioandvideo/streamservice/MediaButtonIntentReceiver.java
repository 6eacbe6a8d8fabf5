/*
 * Turns media-button broadcasts into action intents for PlayBackService. handleMediaKey maps each
 * key code to an action string and starts the service at once. For the headset hook it instead
 * counts taps in static fields and posts a delayed message to mediaHandler, which then chooses
 * toggle, skip or rewind from the count. A partial wake lock is taken before each post and
 * released by the handler once no such message is still queued.
 */
package com.obralix.filemanager.viewer.audioandvideo.streamservice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.utils.Logger;
import com.utils.ToastUtils;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "MediaButtonIntentReceiver";

    /**
     * Shared by every receiver instance. It is created lazily in acquireWakeLockAndSend and set
     * back to null on release, so a later tap builds a new one.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Runs once the tap window closes. arg1 holds the tap count (1 is toggle pause, 2 is skip, 3
     * is rewind) and obj holds the Context captured when the tap arrived.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HEADSET_DOUBLE_CLICK_TIMEOUT) {
                String command = null;
                switch (msg.arg1) {
                    case 1:
                        command = "com.obralix.filemanagerpro.v2.video.togglepause";

                        break;

                    case 2:
                        command = "com.obralix.filemanagerpro.v2.video.skip";
                        break;

                    case 3:
                        command = "com.obralix.filemanagerpro.v2.video.rewind";
                        break;
                }

                if (command != null) {
                    startPlaybackService((Context) msg.obj, command);
                }
            }

            // Runs for every message. releaseWakeLock itself keeps the lock while another tap's
            // message is still pending.
            releaseWakeLock();
        }
    };

    /**
     * Tap state for the headset hook, kept across broadcasts. lastClickTime uses KeyEvent event
     * time, in milliseconds of uptime.
     */
    private static int clickCount = 0;
    private static long lastClickTime = 0;

    private static final int MSG_HEADSET_DOUBLE_CLICK_TIMEOUT = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Aborting the ordered broadcast stops lower-priority receivers from also acting on a key
        // handled here.
        if (handleMediaKey(context, intent) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    /**
     * Returns true only for an ACTION_DOWN with repeat count 0 whose key code maps to a command.
     * Key-up events, held-key repeats, unmapped keys and a missing KeyEvent all return false and
     * start nothing.
     */
    public static boolean handleMediaKey(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return false;
            }

            int keycode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            long eventTime = keyEvent.getEventTime();

            String command = null;
            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    command = "com.obralix.filemanagerpro.v2.music.service.action.STOP";
                    break;

                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    command = "com.obralix.filemanagerpro.v2.video.togglepause";
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    command = "com.obralix.filemanagerpro.v2.video.skip";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    command = "com.obralix.filemanagerpro.v2.video.rewind";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    command = "com.obralix.filemanagerpro.v2.music.service.action.PLAY";
                    break;

                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // The "state" extra chooses between pause and play. When it is missing, as on
                    // the system's key intents, it reads as true, so the result is PAUSE.
                    boolean playing = intent.getBooleanExtra("state", true);

                    if (playing) {
                        command = "com.obralix.filemanagerpro.v2.music.service.action.PAUSE";
                    } else {
                        command = "com.obralix.filemanagerpro.v2.music.service.action.PLAY";
                    }
                    break;
            }

            if (command != null) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyEvent.getRepeatCount() == 0) {
                        if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                            // Taps at least 400 ms apart start a new sequence. Example: taps at 0
                            // and 300 ms give count 2, so skip is sent at 700 ms. A tap at 500 ms
                            // after one at 0 resets the count to 1.
                            if (eventTime - lastClickTime >= 400) {
                                clickCount = 0;
                            }

                            clickCount = clickCount + 1;

                            Logger.info("Got headset click, count = " + clickCount);

                            // Drops the pending message from the previous tap, so only the last
                            // tap of a sequence produces a command.
                            mediaHandler.removeMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT);

                            Message msg = mediaHandler.obtainMessage(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT, clickCount, 0, context);

                            // A third tap sends rewind at once and resets the count, so a fourth
                            // quick tap begins a new sequence at 1.
                            long delay = clickCount < 3 ? 400 : 0;

                            if (clickCount >= 3) {
                                clickCount = 0;
                            }

                            lastClickTime = eventTime;

                            acquireWakeLockAndSend(context, msg, delay);
                        } else {
                            // Keys other than the headset hook act immediately, with no delay or
                            // wake lock.
                            startPlaybackService(context, command);
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static void startPlaybackService(Context context, String command) {
        Intent it = new Intent(context, PlayBackService.class);
        it.setAction(command);

        // From Android O a background start has to use startForegroundService. Here it happens
        // only when ToastUtils.canStartService allows it, and any exception is caught, so the
        // command is dropped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (ToastUtils.canStartService(context,PlayBackService.class)){
                    context.startForegroundService(it);
                }
            } catch (Exception e) {
            }
        }else {
            context.startService(it);
        }
    }

    /**
     * The lock is not reference counted, so however many taps acquire it, one release undoes them
     * all.
     */
    @SuppressLint("InvalidWakeLockTag")
    private static void acquireWakeLockAndSend(Context context, Message msg, long delay) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Phonograph headset button");
            wakeLock.setReferenceCounted(false);
        }

        Logger.info("Acquiring wake lock and sending " + msg.what);

        // Make sure we don't indefinitely hold the wake lock under any circumstances
        wakeLock.acquire(10000);

        mediaHandler.sendMessageDelayed(msg, delay);
    }

    private static void releaseWakeLock() {
        // The message now being handled has already left the queue, so this sees only messages
        // from later taps. Keeping the lock for those covers their delay as well.
        if (mediaHandler.hasMessages(MSG_HEADSET_DOUBLE_CLICK_TIMEOUT)) {
            Logger.info("Handler still has messages pending, not releasing wake lock");
            return;
        }

        if (wakeLock != null) {
            Logger.info("Releasing wake lock");
            wakeLock.release();
            wakeLock = null;
        }
    }
}
