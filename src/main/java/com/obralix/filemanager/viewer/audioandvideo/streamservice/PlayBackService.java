/*
 * Plays a queue of local audio and video files through an IjkVideoView and shows that player
 * either inside YTPlayerActivity or as a draggable floating window over other apps, with a trash
 * strip at the bottom of the screen for dismissing it. Commands come in as Intents to
 * onStartCommand, from startPlayback, the notification and media buttons, while bound clients get
 * the instance through LocalBinder and call its public methods. Two FileQueues are kept: playQueue
 * is what actually plays and may be shuffled in place, originalQueue keeps insertion order so
 * shuffle can be undone; queueIndex points into playQueue. repeatMode and shuffleMode are saved in
 * Prefs and decide what completion, errors and skips do. Several fields are public static so the
 * nested PlayerView helper and other classes can reach them, and onDestroy sets them to null
 * again.
 */
package com.obralix.filemanager.viewer.audioandvideo.streamservice;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.utility.DisplayUtil;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.storage.FloatingPlayerSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.viewer.audioandvideo.BusEvent;
import com.obralix.filemanager.viewer.audioandvideo.CircleImageView;
import com.obralix.filemanager.viewer.audioandvideo.LocaleContextWrapper;
import com.obralix.filemanager.viewer.audioandvideo.PlaybackManager;
import com.obralix.filemanager.viewer.audioandvideo.PlayerEventType;
import com.obralix.filemanager.viewer.audioandvideo.YTPlayerActivity;
import com.obralix.filemanager.viewer.audioandvideo.notification.MediaNotifier;
import com.obralix.filemanager.viewer.audioandvideo.notification.MediaNotifierApi24;
import com.obralix.filemanager.viewer.audioandvideo.notification.MediaNotifierLegacy;
import com.obralix.filemanager.viewer.audioandvideo.player.IjkVideoView;
import com.obralix.filemanager.viewer.audioandvideo.player.MediaPlayerCallbacks;
import com.obralix.filemanager.viewer.audioandvideo.player.PlayerControlView;
import com.obralix.filemanagerpro.v2.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class PlayBackService extends Service {
    /**
     * Prefs keys for repeatMode and shuffleMode. Both are read in onCreate and written whenever a
     * mode changes and again in dismissPlayer.
     */
    private static final String PREF_REPETS = "com.obralix.filemanagerpro.v2SETTING_PLAYER_QUEUE";
    private static final String PREF_SHUFF = "com.obralix.filemanagerpro.v2SETTING_PLAYER_SHUFF";
    /**
     * Static so lockDrag and unlockDrag work without an instance. While true, the cover touch
     * listener moves nothing.
     */
    private static boolean dragLocked;
    private final IBinder binder = new LocalBinder();
    /**
     * Stays true for 50 ms after an error is handled, so a burst of error callbacks from one
     * failing file runs onPlaybackError only once.
     */
    private boolean errorLocked = false;
    /**
     * queueIndex is the position of currentFile in playQueue and is -1 after dismissPlayer.
     * repeatMode 0 stops at the end of the queue, 1 restarts the current item on completion, and 2
     * wraps to the first item. shuffleMode is 0 for off and 1 for on.
     */
    private int queueIndex, repeatMode, shuffleMode;
    private LayoutInflater layoutInflater;
    private RotateAnimation rotateAnimation;
    /**
     * Raw touch coordinates at ACTION_DOWN. Together with dragStartX and dragStartY (the window
     * origin at that moment), they let ACTION_MOVE add the finger's total travel to the starting
     * origin instead of summing small deltas.
     */
    private float touchStartRawX, touchStartRawY;
    private Handler handler;
    private MediaNotifier notifier;
    private YTPlayerActivity activity;
    /**
     * Read by both touch listeners. switchToSmallLayout sets SMALL directly, while setDisplayMode
     * also updates the control view's toolbar.
     */
    public DisplayMode displayMode = DisplayMode.NORMAL;
    private ComponentName mediaButtonReceiver;
    private AudioManager mAudioManager;
    private int dragStartX, dragStartY;
    /**
     * Static and shared: the layout of the floating player window. A value left by an earlier
     * instance is reused by onCreate, and onDestroy clears it.
     */
    public static WindowManager.LayoutParams windowParams;
    public static PlayerControlView playerControl;
    public static LinearLayout controlContainer;
    private FileInfo currentFile;
    /**
     * playQueue is reordered by shuffle; originalQueue is not, so cancelling shuffle can rebuild
     * playQueue from it, and showMiniPlayer uses it to check that something is queued.
     */
    private FileQueue<FileInfo> playQueue;
    private FileQueue<FileInfo> originalQueue;

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public View getPlayerView() {
        return playerView;
    }

    /**
     * The handler is created in onCreate, so runnables run on the thread that created the service,
     * the main thread.
     */
    public void runOnHandler(Runnable runnable) {
        handler.post(runnable);
    }

    public enum DisplayMode {
        NORMAL, SMALL, FULLSCREEN
    }

    // Views
    public WindowManager windowManager;
    public static Context appContext;
    /**
     * Screen size in pixels, with the status bar subtracted from the height. Recomputed on
     * configuration changes; the floating window size and the trash thresholds are all derived
     * from these values.
     */
    public static int screenHeight, screenWidth;
    public IjkVideoView videoView; // video view for video playback
    /**
     * playerView is the whole player layout that is added to the WindowManager in mini mode.
     * trashView is the bottom strip that is shown while the window is dragged.
     */
    private View playerView, trashView; // this view floats on screen
    private RelativeLayout contentWrap;
    private LinearLayout wrapPlayer;
    private View actionBar;
    private ImageView collapsedDelete;
    private AppCompatImageView playButton, nextButton, previousButton;
    private TextView titleView;
    private CircleImageView avatarView;
    private View coverView;

    /**
     * Created by createDefaultParams in onCreate, then reshaped by buildBottomParams into a
     * full-width strip anchored at the bottom.
     */
    public WindowManager.LayoutParams trashParams;
    /**
     * Registered in bindControlListeners and unregistered in onDestroy.
     */
    public PhoneStateMonitor phoneStateMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        appContext = getApplicationContext();
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        phoneStateMonitor = new PhoneStateMonitor(appContext);

        //Init default config
        repeatMode = Prefs.get(appContext, PREF_REPETS, 0);
        shuffleMode = Prefs.get(appContext, PREF_SHUFF, 0);
        handler = new Handler();
        // The media button receiver registered here is unregistered in onDestroy, so the two calls
        // stay paired over the service's life.
        mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        getAudioManager().registerMediaButtonEventReceiver(mediaButtonReceiver);

        initViews();
        // displayMode is always NORMAL at this point (field initializer), so dragging is always
        // locked on creation.
        if (displayMode == DisplayMode.SMALL) {
            unlockDrag();
        } else {
            lockDrag();
        }

        // Create parameters, to use in this service
        if (windowParams == null) {
            windowParams = createDefaultParams();
        }
        if (trashParams == null)
            trashParams = createDefaultParams();

        screenWidth = DisplayUtil.getScreenWidth(appContext);
        // Heights exclude the status bar, so drag and trash math measure within the area below it.
        screenHeight = DisplayUtil.getScreenHeight(appContext) - DisplayUtil.getStatusBarHeight(this);
        trashParams = buildBottomParams();
        // The window is half the shorter screen side wide, with a 16:9 video height plus 20 dp.
        // For example, on a 1080 x 1920 screen the width is 540 and the height is 1080*9/32 = 303
        // px plus 20 dp.
        windowParams = updateWindowParams(10, 100, Math.min(screenWidth, screenHeight) / 2, Math.min(screenWidth, screenHeight) * 9 / 32 + ToastUtils.dpToPx(appContext, 20));
        // Order matters: these calls use views that initViews has just found, and initQueues
        // paints the repeat button on playerControl.
        bindControlListeners();
        initQueues();
        initNotifier();
    }

    /**
     * Fetched lazily and cached, so the register and unregister calls in onCreate and onDestroy
     * use the same AudioManager.
     */
    private AudioManager getAudioManager() {
        if (mAudioManager == null)
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager;
    }

    /**
     * Inflates both layouts without a parent. playerView is later attached either to a window
     * through the WindowManager or to a page of the player activity.
     */
    private void initViews() {
        // Get the views
        playerView = layoutInflater.inflate(R.layout.view_player, null, false);
        trashView = layoutInflater.inflate(R.layout.view_trash_bottom, null, false);

        videoView = (IjkVideoView) playerView.findViewById(R.id.view_player_web_view);
        collapsedDelete = (ImageView) playerView.findViewById(R.id.view_player_collapsed_delete);
        playButton = (AppCompatImageView) playerView.findViewById(R.id.view_player_play);
        nextButton = (AppCompatImageView) playerView.findViewById(R.id.view_player_next);
        previousButton = (AppCompatImageView) playerView.findViewById(R.id.view_player_previous);
        titleView = (TextView) playerView.findViewById(R.id.view_player_title);
        avatarView = (CircleImageView) playerView.findViewById(R.id.iv_song_avatar);
        actionBar = playerView.findViewById(R.id.view_player_action_bar);
        coverView = playerView.findViewById(R.id.cover_video_view);
        contentWrap = (RelativeLayout) playerView.findViewById(R.id.player_wrap_content);
        wrapPlayer = (LinearLayout) playerView.findViewById(R.id.wrap_player);
        playerControl = (PlayerControlView) playerView.findViewById(R.id.player_control_view);
        controlContainer = (LinearLayout) playerView.findViewById(R.id.player_control_view_containner1);

        // Re-arms the cover spin whenever the avatar is laid out again, such as after the player
        // moves between parents, but only for audio.
        avatarView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onAvatarLayoutChange(v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight,
                    oldBottom);
        });

        videoView.setHandleAudioFocus(true);
        videoView.setOnCompletionListener(new MediaPlayerCallbacks.CompletionCallback() {
            @Override
            public void onCompletion(MediaPlayerCallbacks player) {
                // On completion, with a queue of 3 at index 2: mode 0 seeks to 0 and pauses, mode
                // 2 sets the index to 0 and plays the first item, and mode 1 replays the same item
                // without touching queueIndex. Other values do nothing.
                switch (repeatMode) {
                    case 0:
                        if (queueIndex < playQueue.size() - 1) {
                            currentFile = playQueue.getItem(incrementQueueIndex(PlayBackService.this));
                            playAt(queueIndex, currentFile);
                        } else {
                            seekToPosition(0);
                            pausePlayback();
                        }
                        break;
                    case 1:
                        seekToPosition(0);
                        resumePlayback();
                        break;
                    case 2:
                        if (queueIndex < playQueue.size() - 1) {
                            currentFile = playQueue.getItem(incrementQueueIndex(PlayBackService.this));
                            playAt(queueIndex, currentFile);
                        } else {
                            queueIndex = 0;
                            currentFile = playQueue.getItem(queueIndex);
                            playAt(queueIndex, currentFile);

                        }
                        break;
                }

            }
        });

        videoView.setOnErrorListener(new MediaPlayerCallbacks.ErrorCallback() {
            @Override
            public boolean onError(MediaPlayerCallbacks player, int what, int extra) {
                // Debounce: only the first error within 50 ms goes to onPlaybackError. The return
                // value is always true, whether or not the error is handled here.
                if (!errorLocked) {
                    errorLocked = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            errorLocked = false;
                        }
                    }, 50L);
                    onPlaybackError();
                }
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayerCallbacks.PreparedCallback() {
            @Override
            public void onPrepared(MediaPlayerCallbacks player) {
                // Hands the prepared player to the control view once it is ready.
                playerControl.setMediaInfo(player);
            }
        });


        videoView.setPlayStateListener(new IjkVideoView.PlayStateListener() {
            @Override
            public void onPlayStateChanged(boolean state) {
                // Each play or pause change fans out to the control view, the cover spin, EventBus
                // subscribers, the mini play button icon and the notification.
                playerControl.updatePlayState(state);
                scheduleCoverRotation();
                EventBus.getDefault().post(new BusEvent(PlayerEventType.onPlayStateChanged));
                playButton.setImageResource(isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                updateNotification();
            }
        });
        actionBar.setVisibility(View.VISIBLE);
    }

    private void onAvatarLayoutChange(View v, int left, int top, int right,
                                      int bottom, int oldLeft, int oldTop,
                                      int oldRight, int oldBottom) {
        if (currentFile != null && FileUtils.isAudio(currentFile.path)) {
            scheduleCoverRotation();
        }
    }

    /**
     * Shows a toast and then moves on, much like completion but with differences. Mode 1 pauses
     * instead of retrying the same file, mode 0 on the last item pauses without seeking, and
     * unknown modes pause. The next playAt is queued 50 ms out, after the errorLocked reset that
     * onError posted first, so a failure of the next file is handled again.
     */
    private void onPlaybackError() {
        FileUtils.showToast(LocaleContextWrapper.wrap(this),
                FileUtils.isAudio(currentFile.path) ?
                        R.string.unplayable_music : R.string.unplayable_video);
        switch (repeatMode) {
            case 0:
                if (queueIndex < playQueue.size() - 1) {
                    currentFile = playQueue.getItem(incrementQueueIndex(this));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playAt(queueIndex, currentFile);
                        }
                    }, 50L);
                } else {
                    pausePlayback();
                }
                break;
            case 1:
                pausePlayback();
                break;
            case 2:
                if (queueIndex < playQueue.size() - 1) {
                    currentFile = playQueue.getItem(incrementQueueIndex(this));
                } else {
                    queueIndex = 0;
                    currentFile = playQueue.getItem(queueIndex);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playAt(queueIndex, currentFile);
                    }
                }, 50L);
                break;
            default:
                pausePlayback();
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindControlListeners() {
        // The mini window buttons and the full control bar below call the same play, skip and
        // repeat logic that the intents in onStartCommand use.
        collapsedDelete.setOnClickListener(this::onCollapsedDeleteClick);

        playButton.setOnClickListener(this::onPlayClick);

        nextButton.setOnClickListener(this::onNextClick);

        previousButton.setOnClickListener(this::onPreviousClick);

        // Consumes every touch on the container. Only in FULLSCREEN does a press show the controls
        // and a release toggle them.
        controlContainer.setOnTouchListener(this::onControlTouch);

        // An incoming call pauses video only; audio keeps playing. Idle and off-hook states are
        // ignored.
        phoneStateMonitor.setCallback(new PhoneStateMonitor.PhoneStateCallback() {
            @Override
            public void onIncomingCall() {
                if (currentFile != null && !FileUtils.isAudio(currentFile.path)) {
                    pausePlayback();
                }
            }

            @Override
            public void onCallIdle() {

            }

            @Override
            public void onCallOffHook() {

            }
        });
        phoneStateMonitor.register();
        // coverView carries the drag, tap and drop-on-trash handling of the floating window.
        coverView.setOnTouchListener(createTouchListener());

        playerControl.setSkipPreviousListener(this::onSkipPreviousClick);

        playerControl.setSkipNextListener(this::onSkipNextClick);

        playerControl.setPlayQueueListener(this::onPlayQueueClick);

        playerControl.setPlayShuffListener(this::onShuffleClick);
    }

    private void onCollapsedDeleteClick(View view) {
        dismissPlayer();
    }

    private void onPlayClick(View view) {
        togglePlayPause();
    }

    private void onNextClick(View view) {
        skipToNext();
    }

    private void onPreviousClick(View view) {
        skipToPrevious();
    }

    private boolean onControlTouch(View view, MotionEvent event) {
        if (displayMode == DisplayMode.FULLSCREEN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    playerControl.showControls();
                    break;
                case MotionEvent.ACTION_UP:
                    playerControl.toggleControls();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void onSkipPreviousClick(View view) {
        playPrevious();
    }

    private void onSkipNextClick(View view) {
        playNext();
    }

    private void onPlayQueueClick(View view) {
        toggleRepeatMode();
    }

    private void onShuffleClick(View view) {
        // Turning shuffle on reshuffles playQueue starting from the current position, and the
        // index is reset to 0 for the new order. Turning it off rebuilds playQueue from
        // originalQueue and finds currentFile again with indexOfItem. Either way the new mode is
        // persisted at once.
        if (shuffleMode == 0) {
            shuffleMode = 1;
            playerControl.setShuffleTint(R.color.green_common);
            // Start shuffle mode
            playQueue.shuffleFrom(queueIndex);
            queueIndex = 0;
        } else {
            playerControl.setShuffleTint(R.color.white);
            // Cancel shuffle mode
            playQueue.clear();
            playQueue.addAll(originalQueue.getItems());
            shuffleMode = 0;
            queueIndex = playQueue.indexOfItem(currentFile);
        }
        Prefs.put(appContext, PREF_SHUFF, shuffleMode);

    }

    /**
     * Creates empty queues and paints the repeat button for the repeatMode loaded from Prefs,
     * using the same icon and tint mapping as refreshControls and toggleRepeatMode.
     */
    private void initQueues() {
        playQueue = new FileQueue<>();
        originalQueue = new FileQueue<>();
        int queueIcon;
        int repeatTint;
        switch (repeatMode) {
            case 2:
                queueIcon = R.drawable.ic_player_repeat_all_active;
                repeatTint = R.color.green_common;
                break;
            case 1:
                queueIcon = R.drawable.ic_player_repeat_1_active;
                repeatTint = R.color.green_common;
                break;
            case 0:
            default:
                queueIcon = R.drawable.ic_player_repeat;
                repeatTint = R.color.white;
        }
        playerControl.setPlayQueueIcon(queueIcon);
        playerControl.setPlayQueueTint(repeatTint);
    }

    public static void lockDrag() {
        dragLocked = true;
    }

    public static void unlockDrag() {
        dragLocked = false;
    }

    public FileInfo getCurrentFile() {
        return currentFile;
    }

    /**
     * Attach activity to update UI
     */
    public void attachActivity(YTPlayerActivity activity) {
        // A null activity is ignored and the old reference is kept. The stored activity is
        // refreshed here, told about queue changes, and finished by dismissPlayer and onDestroy.
        if (activity != null) {
            this.activity = activity;
            this.activity.refreshPager();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Nothing is done for a null intent or a missing action. START_NOT_STICKY means the system
        // will not recreate the service just to redeliver nothing.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null || action.length() <= 0) {
            return START_NOT_STICKY;
        }
        switch (intent.getAction()) {
            case "com.obralix.filemanagerpro.v2.music.service.action.CLOSE":
                dismissPlayer();
                break;
            case "com.obralix.filemanagerpro.v2.video.togglepause":
                togglePlayPause();
                break;
            case "com.obralix.filemanagerpro.v2.video.skip":
                playNext();
                break;
            case "com.obralix.filemanagerpro.v2.video.rewind":
                playPrevious();
                break;
            case "com.obralix.filemanagerpro.v2.video.quitservice":
            case "com.obralix.filemanagerpro.v2.music.service.action.STOP":
                stopAndExit();
                break;
            case "com.obralix.filemanagerpro.v2.music.service.action.ADDQUEUE":
                // A file already in playQueue, as judged by contains, only triggers a toast. A new
                // file is appended to both queues so that cancelling shuffle keeps it. The
                // activity is notified in both cases.
                FileInfo queueFile = (FileInfo) intent.getSerializableExtra("VIDEO_DATA");
                if (playQueue.contains(queueFile)) {
                    Toast.makeText(appContext, getText(R.string.had_been_added_play_queue), Toast.LENGTH_LONG).show();
                } else {
                    playQueue.add(queueFile);
                    originalQueue.add(queueFile);
                }
                if (activity != null) {
                    activity.notifyQueueChanged();
                }
                break;

            case "com.obralix.filemanagerpro.v2.music.service.action.PAUSE":
                pausePlayback();
                break;
            case "com.obralix.filemanagerpro.v2.music.service.action.PLAY":
                // A media Play key carries no position: it resumes instead of restarting the queue.
                if (!intent.hasExtra("com.obralix.filemanagerpro.v2VIDEO_POS")) {
                    resumePlayback();
                    break;
                }
                // Example: with a queue of 4, a position of 7 is clamped to 0; with an empty queue
                // the intent returns without playing. With shuffle on, the queue is reshuffled
                // from that position and play starts at index 0.
                queueIndex = intent.getIntExtra("com.obralix.filemanagerpro.v2VIDEO_POS", 0);
                if (playQueue.size() == 0) {
                    return START_NOT_STICKY;
                }
                if (queueIndex > playQueue.size() - 1) queueIndex = 0;
                if (shuffleMode == 1) {
                    playQueue.shuffleFrom(queueIndex);
                    queueIndex = 0;
                }
                if (activity != null) {
                    activity.notifyQueueChanged();
                }
                currentFile = playQueue.getItem(queueIndex);
                playAt(queueIndex, currentFile);
                break;
            case "com.obralix.filemanagerpro.v2.music.service.action.GOTO_MINIMUM":
                showMiniPlayer();
                break;
        }

        return START_NOT_STICKY;
    }

    /**
     * Works only when the floating player setting is on and something is queued. A View may have
     * only one parent, so playerControl and contentWrap are detached first. wrapPlayer is then
     * rebuilt as actionBar plus contentWrap, with playerControl left out. Failures from addView
     * are printed and skipped, and the layout still switches to SMALL.
     */
    private void showMiniPlayer() {
        if (FloatingPlayerSettings.isFloatingPlayerEnabled(appContext) && !originalQueue.isEmpty()) {
            if (playerControl.getParent() != null) {
                ((ViewGroup) playerControl.getParent()).removeView(playerControl);
            }
            if (contentWrap.getParent() != null) {
                ((ViewGroup) contentWrap.getParent()).removeView(contentWrap);
            }

            wrapPlayer.removeAllViews();
            wrapPlayer.addView(actionBar);
            wrapPlayer.addView(contentWrap);


            try {
                windowManager.addView(trashView, trashParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                windowManager.addView(playerView, windowParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switchToSmallLayout();
        }
    }

    /**
     * From API 26 only TYPE_APPLICATION_OVERLAY may be used for app overlays; earlier versions use
     * TYPE_SYSTEM_ALERT. NOT_FOCUSABLE keeps keys and back presses going to the app underneath,
     * and NOT_TOUCH_MODAL passes touches outside the window through. LEFT|TOP gravity makes x and
     * y offsets from the top-left corner.
     */
    private WindowManager.LayoutParams createDefaultParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.x = 10;
        params.y = 100;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * Mutates the static windowParams in place and returns the same object, so the assignments at
     * the call sites change nothing else.
     */
    private WindowManager.LayoutParams updateWindowParams(int x, int y, int width, int height) {
        windowParams.x = x;
        windowParams.y = y;
        windowParams.width = width;
        windowParams.height = height;
        return windowParams;
    }

    /**
     * A tap and a drag are told apart only by time. Releasing within 350 ms opens the player
     * activity, even if the finger moved; a longer touch is treated as a drag and checked against
     * the trash zone on release.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While dragLocked is set, touches are consumed and nothing is dragged, unless the
                // view is in FULLSCREEN.
                if (dragLocked) {
                    return displayMode != DisplayMode.FULLSCREEN;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragStartX = windowParams.x;
                        dragStartY = windowParams.y;
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        trashView.setVisibility(View.GONE);
                        if (System.currentTimeMillis() - downTime < 350) {
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                            // context. CLEAR_TOP reuses an existing player activity in the task.
                            Intent actIntent = new Intent(appContext, YTPlayerActivity.class);
                            actIntent.putExtra("from_intent", true);
                            actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Computes the bottom edge of the window. Example: with a usable
                            // height of 1800, a window height of 303 plus 20 dp, and dpToPx giving
                            // 60 for 20 and 168 for 56, the player is dismissed when y + 363 >=
                            // 1632, that is when y >= 1269.
                            int playerHeight = PlayBackService.windowParams.y + (Math.min(screenWidth, screenHeight) * 9 / 32) + ToastUtils.dpToPx(appContext, 20);
                            if (playerHeight >= screenHeight - ToastUtils.dpToPx(appContext, 56)) {
                                dismissPlayer();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        trashView.setVisibility(View.VISIBLE);
                        PlayBackService.windowParams.x = dragStartX + (int) (event.getRawX() - touchStartRawX);
                        PlayBackService.windowParams.y = dragStartY + (int) (event.getRawY() - touchStartRawY);
                        // The strip lights up when the bottom edge is within a third of 56 dp of
                        // the screen bottom. In the example above, that is when y + 363 >= 1744,
                        // or y >= 1381.
                        if (PlayBackService.windowParams.y + (Math.min(screenWidth, screenHeight) * 9 / 32) + ToastUtils.dpToPx(appContext, 20) >= screenHeight - (ToastUtils.dpToPx(appContext, 56) / 3)) {
                            trashView.setBackgroundResource(R.drawable.view_trash_background_activated);
                        } else {
                            trashView.setBackgroundResource(R.drawable.view_trash_background);
                        }
                        // Moves the window live on every move event.
                        windowManager.updateViewLayout(playerView, windowParams);
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * Handle configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a rotation, the size is recomputed from the new screen and the current x and y are
        // kept. The new params are not pushed to the WindowManager here.
        super.onConfigurationChanged(newConfig);
        screenWidth = DisplayUtil.getScreenWidth(appContext);
        screenHeight = DisplayUtil.getScreenHeight(appContext) - DisplayUtil.getStatusBarHeight(this);
        windowParams = updateWindowParams(windowParams.x, windowParams.y, Math.min(screenWidth, screenHeight) / 2, Math.min(screenWidth, screenHeight) * 9 / 32 + ToastUtils.dpToPx(appContext, 20));
    }

    /**
     * Syncs the shuffle and repeat buttons with the current modes, and forces an out-of-range
     * repeatMode back to 0.
     */
    public void refreshControls() {
        playerControl.refreshFavoriteIcon();
        int playQueueIcon;
        int playQueueTint;
        int shuffTint;
        if (shuffleMode == 0) {
            shuffTint = R.color.white;
        } else {
            shuffTint = R.color.green_common;
        }
        playerControl.setShuffleTint(shuffTint);

        switch (repeatMode) {
            case 2:
                playQueueIcon = R.drawable.ic_player_repeat_all_active;
                playQueueTint = R.color.green_common;
                break;
            case 1:
                playQueueIcon = R.drawable.ic_player_repeat_1_active;
                playQueueTint = R.color.green_common;
                break;
            case 0:
            default:
                playQueueIcon = R.drawable.ic_player_repeat;
                playQueueTint = R.color.white;
                repeatMode = 0;
        }
        playerControl.setPlayQueueIcon(playQueueIcon);
        playerControl.setPlayQueueTint(playQueueTint);
    }

    public void hideActionBar() {
        actionBar.setVisibility(View.GONE);
    }

    /**
     * Switch to small layout
     */
    private void switchToSmallLayout() {
        // Coming from landscape FULLSCREEN, the window's screenOrientation is set back to
        // portrait. Drag is then unlocked, and contentWrap is stretched to the wrapper height
        // before the window layout is updated.
        if (displayMode == DisplayMode.FULLSCREEN && windowParams.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        displayMode = DisplayMode.SMALL;
        unlockDrag();
        actionBar.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams relParams = (ViewGroup.MarginLayoutParams) wrapPlayer.getLayoutParams();
        wrapPlayer.setLayoutParams(relParams);
        ViewGroup.LayoutParams contentParams = contentWrap.getLayoutParams();
        contentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        contentWrap.setLayoutParams(contentParams);
        try {
            windowManager.updateViewLayout(playerView, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mutates trashParams in place, so it needs trashParams to be non-null first, which onCreate
     * guarantees. The result is a full-width, content-high strip at the screen bottom.
     */
    public WindowManager.LayoutParams buildBottomParams() {
        trashParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        trashParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        trashParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        trashParams.x = 0;
        trashParams.y = 0;
        return trashParams;
    }


    @Override
    public void onDestroy() {
        // Tears down in this order: phone monitor, both overlay windows, media button receiver,
        // player, and activity. Then every view, queue and static reference is dropped, so the
        // next onCreate rebuilds windowParams, trashParams, playerControl and appContext.
        super.onDestroy();
        Logger.debug("PlayBackService - onDestroy");
        phoneStateMonitor.unregister();
        try {
            if (playerView != null) {
                windowManager.removeViewImmediate(playerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getAudioManager().unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        try {
            if (trashView != null) {
                windowManager.removeViewImmediate(trashView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopVideoView();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            activity = null;
        }
        playerView = null;
        windowManager = null;
        windowParams = null;
        trashParams = null;
        appContext = null;
        playerView = null;
        trashView = null;
        wrapPlayer = null;
        contentWrap = null;
        videoView = null;
        playerControl = null;
        coverView = null;
        collapsedDelete = null;
        actionBar = null;
        layoutInflater = null;
        playQueue = null;
        originalQueue = null;
        stopSelf();

    }

    /**
     * Called once the player layout sits in a page of the player activity again: the floating
     * window's trash strip is taken down and the cover rotation re-armed.
     */
    public static class PlayerView {
        /**
         * Reaches the running service through PlaybackManager.service and does nothing if there is
         * none. The trash strip is removed only while it is attached.
         */
        public static void onPlayerAttached() {
            PlayBackService service = PlaybackManager.service;
            if (service == null) return;
            if (service.trashView.getParent() != null) {
                service.windowManager.removeViewImmediate(service.trashView);
            }
            service.scheduleCoverRotation();
        }
    }

    /**
     * Lets bound clients call the running instance directly. onBind returns the single binder
     * field.
     */
    public class LocalBinder extends Binder {
        public PlayBackService getService() {
            return PlayBackService.this;
        }
    }

    public int getShuffleMode() {
        return shuffleMode;
    }


    public FileQueue<FileInfo> getOriginalQueue() {
        return originalQueue;
    }

    public FileQueue<FileInfo> getPlayQueue() {
        return playQueue;
    }

    /**
     * Both helpers change service.queueIndex first and return the new value, so
     * getItem(incrementQueueIndex(this)) reads the next item and leaves queueIndex pointing at it.
     */
    static int incrementQueueIndex(PlayBackService service) {
        return ++service.queueIndex;
    }

    static int decrementQueueIndex(PlayBackService service) {
        return --service.queueIndex;
    }

    /**
     * Example with index 3: removing index 1 makes it 2, so the same file stays current. Removing
     * index 3 from what is now a queue of 3 wraps to 0. Removing index 3 from a longer queue keeps
     * 3, which now points at the item that followed.
     */
    private void adjustIndexAfterRemoval(int removedIndex) {
        int idx = getQueueIndex();
        if (removedIndex < idx) {
            idx--;
            queueIndex = idx;
        } else if (removedIndex == idx && playQueue.size() <= removedIndex) {
            queueIndex = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Picks the notifier implementation by API level (24 and up, or older) and initialises it with
     * this service before any update call.
     */
    public void initNotifier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notifier = new MediaNotifierApi24();
        } else {
            notifier = new MediaNotifierLegacy();
        }
        notifier.init(this);
    }

    /**
     * Skipped when nothing is current, for example after dismissPlayer has cleared currentFile.
     */
    public void updateNotification() {
        if (notifier == null || getCurrentFile() == null) return;
        notifier.update();
    }

    /**
     * Clears the current file, sets the index to -1 and moves the window back to 10,100 for the
     * next show. It also saves both modes, releases the player, finishes the activity, removes
     * both overlays and cancels the notification. The service itself keeps running; stopAndExit
     * adds stopSelf.
     */
    public void dismissPlayer() {
        currentFile = null;
        queueIndex = -1;
        windowParams.x = 10;
        windowParams.y = 100;
        Prefs.put(appContext, PREF_REPETS, repeatMode);
        Prefs.put(appContext, PREF_SHUFF, shuffleMode);
        stopVideoView();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            activity = null;
        }
        try {
            if (playerView != null) {
                windowManager.removeViewImmediate(playerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (trashView != null) {
                windowManager.removeViewImmediate(trashView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (notifier != null) notifier.cancel();

    }

    public void stopAndExit() {
        dismissPlayer();
        if (notifier != null) notifier.cancel();
        stopSelf();
    }

    /**
     * At index 0, mode 2 wraps to the last item, while modes 0 and 1 show a first-item toast. An
     * IndexOutOfBoundsException from the queue shows the same toast.
     */
    private void playPrevious() {
        if (queueIndex > 0) {
            try {
                currentFile = playQueue.getItem(decrementQueueIndex(this));
                playAt(queueIndex, currentFile);
            } catch (IndexOutOfBoundsException e) {
                ToastUtils.showToast(LocaleContextWrapper.wrap(this),
                        FileUtils.isAudio(currentFile.path) ?
                                R.string.msg_first_music : R.string.msg_first_video);
            }
        } else {
            if (repeatMode == 0 || repeatMode == 1) {
                ToastUtils.showToast(LocaleContextWrapper.wrap(this),
                        FileUtils.isAudio(currentFile.path) ?
                                R.string.msg_first_music : R.string.msg_first_video);
            } else {
                queueIndex = playQueue.size() - 1;
                currentFile = playQueue.getItem(queueIndex);
                playAt(queueIndex, currentFile);
            }
        }
    }

    /**
     * At the last index, mode 2 wraps to index 0, while modes 0 and 1 show a last-item toast. An
     * IndexOutOfBoundsException from the queue shows the same toast.
     */
    private void playNext() {
        if (queueIndex < playQueue.size() - 1) {
            try {
                currentFile = playQueue.getItem(incrementQueueIndex(this));
                playAt(queueIndex, currentFile);
            } catch (IndexOutOfBoundsException e) {
                ToastUtils.showToast(LocaleContextWrapper.wrap(this),
                        FileUtils.isAudio(currentFile.path) ?
                                R.string.msg_last_music : R.string.msg_last_video);
            }
        } else {
            if (repeatMode == 0 || repeatMode == 1) {
                ToastUtils.showToast(LocaleContextWrapper.wrap(this),
                        FileUtils.isAudio(currentFile.path) ?
                                R.string.msg_last_music : R.string.msg_last_video);
            } else {
                queueIndex = 0;
                currentFile = playQueue.getItem(queueIndex);
                playAt(queueIndex, currentFile);
            }
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, sending any other value to 0. It then refreshes the
     * activity's pager, repaints the button and saves the new mode.
     */
    private void toggleRepeatMode() {
        int queueIcon;
        int repeatTint;
        switch (repeatMode) {
            case 0:
                repeatMode = 1;
                queueIcon = R.drawable.ic_player_repeat_1_active;
                repeatTint = R.color.green_common;
                break;
            case 1:
                repeatMode = 2;
                queueIcon = R.drawable.ic_player_repeat_all_active;
                repeatTint = R.color.green_common;
                break;
            case 2:
                repeatMode = 0;
                queueIcon = R.drawable.ic_player_repeat;
                repeatTint = R.color.white;
                break;
            default:
                repeatMode = 0;
                queueIcon = R.drawable.ic_player_repeat;
                repeatTint = R.color.white;
        }
        if (activity != null) {
            activity.refreshPager();
        }
        playerControl.setPlayQueueIcon(queueIcon);
        playerControl.setPlayQueueTint(repeatTint);
        Prefs.put(appContext, PREF_REPETS, repeatMode);
    }

    public RelativeLayout getContentWrap() {
        return contentWrap;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Also switches the control view's toolbar when playerControl exists, since onDestroy may have
     * nulled it.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        if (playerControl != null) {
            playerControl.setVisibleTopToolbar(displayMode);
        }
    }

    /**
     * Replaces both queues with the playlist right away, then sends a PLAY intent. Clamping,
     * shuffling and the actual start happen later in onStartCommand.
     */
    public void startPlayback(Context context, List<FileInfo> playlist, int position) {
        Intent playIntent = new Intent(context, PlayBackService.class);
        playIntent.putExtra("com.obralix.filemanagerpro.v2VIDEO_POS", position);
        playQueue.clear();
        originalQueue.clear();
        playQueue.addAll(playlist);
        originalQueue.addAll(playlist);
        playIntent.setAction("com.obralix.filemanagerpro.v2.music.service.action.PLAY");
        context.startService(playIntent);
    }

    /**
     * A null file is ignored. Audio and video choose different setPlayMode flags. The title and
     * cover update is posted, so it runs after this call returns. The notification and an
     * onSongChanged event follow the start.
     */
    public void playAt(int index, FileInfo fileInfo) {
        if (fileInfo != null) {
            queueIndex = index;
            currentFile = fileInfo;
            if (FileUtils.isAudio(currentFile.path)) {
                videoView.setPlayMode(true, false, false);
            } else {
                videoView.setPlayMode(false, true, false);
            }
            videoView.setVideoURI(FileUtils.getUri(fileInfo.path, this));
            playerControl.bindFile(fileInfo);
            handler.post(() -> {
                updateTitleAndCover(fileInfo);
            });
            videoView.start();
            updateNotification();
            EventBus.getDefault().post(new BusEvent(PlayerEventType.onSongChanged, fileInfo));
        }
    }

    /**
     * For audio, the video view is made INVISIBLE, keeping its layout space, and the cover is
     * loaded into the avatar with a default image. For video, the avatar is made GONE.
     */
    private void updateTitleAndCover(FileInfo fileInfo) {
        titleView.setText(fileInfo.getName());
        titleView.setSelected(true);
        if (FileUtils.isAudio(fileInfo.path)) {
            avatarView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            FileUtils.loadAudioCover(this, fileInfo.path,
                    R.drawable.ic_img_song_default_big, avatarView);
        } else {
            videoView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * The 500 ms delay lets play state and visibility settle. Any running spin is cleared first so
     * animations never stack. A new one starts only for a visible audio cover that is playing,
     * always from angle 0.
     */
    public void scheduleCoverRotation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (avatarView != null) {
                    avatarView.clearAnimation();
                    if (currentFile != null && FileUtils.isAudio(currentFile.path) && isPlaying() && avatarView != null && avatarView.getVisibility() == View.VISIBLE) {
                        createRotateAnimation();
                        avatarView.startAnimation(rotateAnimation);
                    }
                }
            }
        }, 500L);
    }

    private void createRotateAnimation() {
        rotateAnimation =
                new RotateAnimation(
                        0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
        // One full turn every 30 s, repeated without end at constant speed.
        rotateAnimation.setDuration(30 * 1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    public void resumePlayback() {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Matches by path rather than by object, and walks each queue backwards so that removals do
     * not shift the indices still to be visited. If the queue ends up empty the player is
     * dismissed; if the removed file was current, whatever now sits at queueIndex plays. The event
     * carries the removed file.
     */
    public void removeFromQueue(FileInfo fileInfo) {
        for (int i = playQueue.size() - 1; i >= 0; i--) {
            if (playQueue.getItem(i).path.equals(fileInfo.path)) {
                playQueue.remove(playQueue.getItem(i));
                adjustIndexAfterRemoval(i);
            }
        }
        for (int i = originalQueue.size() - 1; i >= 0; i--) {
            if (originalQueue.getItem(i).path.equals(fileInfo.path)) {
                originalQueue.remove(originalQueue.getItem(i));
            }
        }
        if (playQueue.isEmpty()) {
            dismissPlayer();
        } else if (currentFile.path.equals(fileInfo.path)) {
            playAt(queueIndex, playQueue.getItem(queueIndex));
        }
        scheduleCoverRotation();
        EventBus.getDefault().post(new BusEvent(PlayerEventType.onSongChanged, fileInfo));
    }

    public void pausePlayback() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    public void seekToPosition(int position) {
        if (videoView != null) {
            videoView.seekTo(position);
        }
    }

    /**
     * Returns 0 once the player has been released and the video view dropped.
     */
    public long getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public long getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        } else {
            return 0;
        }
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pausePlayback();
        } else {
            resumePlayback();
        }
    }

    /**
     * Called by dismissPlayer and onDestroy.
     */
    public void stopVideoView() {
        if (videoView != null) {
            videoView.release(true);
        }
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void skipToNext() {
        playNext();
    }

    public void skipToPrevious() {
        playPrevious();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * True while playerView has a parent, whether a floating window or a page of the player
     * activity.
     */
    public boolean isPlayerAttached() {
        return playerView.getParent() != null;
    }
}
