/*
 * Implements the on-screen playback controls: a seek bar, time and duration labels, titles, a play
 * button, skip, shuffle, queue, fullscreen and favorite buttons. While playback runs, a runnable
 * posted every 250 ms reads the position and duration from PlaybackManager and updates the time
 * label and the 0 to 100 seek bar. User drags on the seek bar and play clicks go back to
 * PlaybackManager. In fullscreen, while playing and not locked, the controls fade out 5 s after
 * being shown, and toggleControls fades them in or out. The favorite button toggles the current
 * file's bookmark.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.utils.ToastUtils;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.FileSizeUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.viewer.audioandvideo.LocaleContextWrapper;
import com.obralix.filemanager.viewer.audioandvideo.PlaybackManager;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;

public class PlayerControlView extends FrameLayout implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    @BindView(R.id.control_play_button)
    ImageView       playButton;
    @BindView(R.id.control_fullscreen_button)
    ImageView       fullScreenButton;
    @BindView(R.id.control_play_queue)
    ImageView       playQueueMod;
    @BindView(R.id.control_seek_bar)
    SeekBar         sbProgress;
    @BindView(R.id.control_play_mod)
    ImageView       shuffMod;
    @BindView(R.id.control_skip_next)
    ImageView       skipNext;
    @BindView(R.id.control_skip_previous)
    ImageView       skipPrevious;
    @BindView(R.id.control_play_current_time)
    TextView        videoCurrentTime;
    @BindView(R.id.control_play_duration)
    TextView        videoDuration;
    @BindView(R.id.play_video_title)
    TextView        videoTitle;
    @BindView(R.id.play_video_title_top)
    TextView        playVideoTitleTop;
    @BindView(R.id.ib_favorite)
    ImageView       ibFavorite;
    @BindView(R.id.wrap_control)
    View            wrap_control;
    @BindView(R.id.ib_player_back_top)
    View            ibPlayerBack;
    @BindView(R.id.ib_player_more_top)
    View            ibPlayerMore;
    @BindView(R.id.topToolbarPlayer)
    View            topToolbarPlayer;

    /**
     * Posts hideRunnable on the main looper, whichever thread calls scheduleHide.
     */
    private final Handler mainHandler;
    private final Runnable hideRunnable;

    /**
     * Tracks whether the controls are meant to be shown; toggleControls reads it to pick the next
     * alpha.
     */
    private boolean controlsVisible = true;
    /**
     * Mirrors the last state given to updatePlayState; animateControls does nothing unless it is
     * true.
     */
    private boolean playing = false;
    /**
     * animateControls does nothing while this is true; nothing in this class sets it.
     */
    private boolean controlsLocked = false;
    private Context context;
    private BookMarkManager favoriteStore;

    public PlayerControlView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.view_player_control, this);
        ButterKnife.bind(this);
        mainHandler = new Handler(Looper.getMainLooper());
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Fading to 0 only takes effect under the conditions checked in animateControls;
                // otherwise the scheduled hide does nothing.
                animateControls(0f);
            }
        };
        sbProgress.setOnSeekBarChangeListener(this);
        favoriteStore = BaseApplication.getInstance().getManager();
        // Field initializers run before this constructor body, whatever their position in the
        // class, so progressHandler and progressUpdater already exist when this call starts
        // progress updates.
        refreshFavoriteIcon();
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void startProgressUpdates() {
        if (progressHandler == null) {
            progressHandler = new Handler();
        }

        // Removing any pending post first keeps a single update chain running, however often this
        // is called.
        progressHandler.removeCallbacks(progressUpdater);
        progressHandler.postDelayed(progressUpdater, 250);
    }

    /**
     * Created on the constructing thread's looper, unlike mainHandler, which always uses the main
     * looper.
     */
    private Handler progressHandler = new Handler();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long position = PlaybackManager.getSeekPosition();
            // Positions under one second show the fixed default text instead of a formatted time.
            if (position < 1000) {
                videoCurrentTime.setText(R.string.default_position);
            } else {
                videoCurrentTime.setText(FileUtils.formatDuration(position));
            }
            sbProgress.setProgress(FileUtils.getProgress(position, PlaybackManager.getDurationMs()));

            // The chain stops once playback stops; updatePlayState, bindFile, setMediaInfo and
            // refreshFavoriteIcon restart it.
            if (PlaybackManager.isPlaying()) {
                progressHandler.postDelayed(this, 250);
            }
        }
    };

    @OnClick(R.id.control_play_button)
    @Override
    public void onClick(View v) {
        PlaybackManager.togglePlayPause();
    }

    public void scheduleHide() {
        // Pending hides are not removed here; showControls and the fade logic in animateControls
        // cancel them.
        mainHandler.postDelayed(hideRunnable, 5000);
    }

    /**
     * Full screen: the controls fade out 5 s after playback runs.
     */
    public void onEnterFullScreen() {
        if (playing) {
            scheduleHide();
        }
    }

    /**
     * Normal screen: the controls come back and stay, since they only fade in full screen.
     */
    public void onExitFullScreen() {
        showControls();
        controlsVisible = true;
    }

    public void toggleControls() {
        // Fading out sets controlsVisible to false, so the next toggle fades back in, but only
        // when animateControls' conditions hold.
        animateControls(controlsVisible ? 0f : 1f);
    }

    public void showControls() {
        // Cancelling the pending hide stops a fade already scheduled from hiding the controls just
        // shown.
        mainHandler.removeCallbacks(hideRunnable);
        wrap_control.setAlpha(1f);
        wrap_control.setVisibility(VISIBLE);
    }

    private void animateControls(final float alpha) {
        PlayBackService.DisplayMode displayMode = PlaybackManager.getPlayMode();
        // Outside fullscreen, when paused or when locked, the controls keep their current alpha
        // and visibility.
        if (displayMode == PlayBackService.DisplayMode.FULLSCREEN && playing && !controlsLocked) {
            controlsVisible = alpha != 0f;
            // Fading in while playing arms a new 5 s hide; fading out, or fading in while paused,
            // cancels any pending hide.
            if (alpha == 1f && PlaybackManager.isPlaying()) {
                scheduleHide();
            } else {
                mainHandler.removeCallbacks(hideRunnable);
            }

            wrap_control.animate().alpha(alpha).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start so the fade-in can be seen; a GONE view would not
                    // draw.
                    if (alpha == 1.0f)
                        wrap_control.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Set to GONE only after the fade ends, so the faded controls no longer take
                    // touches.
                    if (alpha == 0.0f)
                        wrap_control.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags seek, so progress set by progressUpdater does not loop back.
            // Example: duration 200000 ms at 25 seeks to 50000 ms.
            PlaybackManager.seekTo((int) (PlaybackManager.getDurationMs() * progress / 100));
            // Updates the label at once instead of waiting for the next 250 ms tick.
            videoCurrentTime.setText(FileUtils.formatDuration(PlaybackManager.getDurationMs() * progress / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setMediaInfo(MediaPlayerCallbacks player) {
        startProgressUpdates();
        // A duration of 0 means the player could not report one, so the label keeps its earlier
        // text, which is the file size set by bindFile.
        if (player.getDuration() > 0) {
            videoDuration.setText(FileUtils.formatDuration(player.getDuration()));
        }
    }

    public void updatePlayState(boolean isPlaying) {
        // The icon shows the action a tap would take: pause while playing, play while paused.
        playButton.setImageResource(isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_play_white_big);
        if (isPlaying) {
            playing = true;
            if (isPlaying) {
                scheduleHide();
            } else {
                mainHandler.removeCallbacks(hideRunnable);
            }
        } else {
            // Runs while playing is still true, so the controls fade back in only when playback
            // was running before; the flag is cleared after.
            animateControls(1f);
            playing = false;
        }
        startProgressUpdates();
    }

    public void bindFile(final FileInfo file) {
        sbProgress.setProgress(0);
        // A 0 to 100 range matches the percent math in onProgressChanged.
        sbProgress.setMax(100);
        // The duration label shows the file size until setMediaInfo supplies a positive duration.
        videoDuration.setText(FileSizeUtils.formatFileSize(context, file.path));
        // Posting defers the title update to the view's message queue instead of setting it during
        // this call.
        videoTitle.post(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    videoTitle.setText(file.getName());
                    playVideoTitleTop.setText(file.getName());
                } else {
                    videoTitle.setText("");
                    playVideoTitleTop.setText("");
                }
            }
        });
        startProgressUpdates();
    }

    public void setSkipNextListener(View.OnClickListener listener) {
        // Visibility follows the listener: passing null clears it, and the button is then hidden.
        // The back, popup and skip-previous setters below work the same way.
        skipNext.setOnClickListener(listener);
        if (skipNext.hasOnClickListeners()) {
            skipNext.setVisibility(View.VISIBLE);
        } else {
            skipNext.setVisibility(View.GONE);
        }
    }

    public void setOnBackListener(View.OnClickListener listener) {
        ibPlayerBack.setOnClickListener(listener);
        if (ibPlayerBack.hasOnClickListeners()) {
            ibPlayerBack.setVisibility(View.VISIBLE);
        } else {
            ibPlayerBack.setVisibility(View.GONE);
        }
    }

    public void setOnPopupListener(View.OnClickListener listener) {
        ibPlayerMore.setOnClickListener(listener);
        if (ibPlayerMore.hasOnClickListeners()) {
            ibPlayerMore.setVisibility(View.VISIBLE);
        } else {
            ibPlayerMore.setVisibility(View.GONE);
        }
    }

    public void setSkipPreviousListener(View.OnClickListener listener) {
        skipPrevious.setOnClickListener(listener);
        if (skipPrevious.hasOnClickListeners()) {
            skipPrevious.setVisibility(View.VISIBLE);
        } else {
            skipPrevious.setVisibility(View.GONE);
        }
    }

    public void setPlayShuffListener(View.OnClickListener listener) {
        // Unlike the skip setters, a null listener keeps any earlier one, so the button stays as
        // it was; the queue setter below does the same.
        if (listener != null) {
            shuffMod.setOnClickListener(listener);
        }
        if (shuffMod.hasOnClickListeners()) {
            shuffMod.setVisibility(View.VISIBLE);
        } else {
            shuffMod.setVisibility(View.GONE);
        }
    }

    public void setPlayQueueListener(View.OnClickListener listener) {
        if (listener != null) {
            playQueueMod.setOnClickListener(listener);
        }
        if (playQueueMod.hasOnClickListeners()) {
            playQueueMod.setVisibility(View.VISIBLE);
        } else {
            playQueueMod.setVisibility(View.GONE);
        }
    }

    public void setFullScreenIcon(int resID) {
        fullScreenButton.setImageDrawable(getResources().getDrawable(resID));
    }

    public void setPlayQueueIcon(int resID) {
        playQueueMod.setImageDrawable(getResources().getDrawable(resID));
    }

    public void setShuffleTint(int colorRes) {
        shuffMod.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setPlayQueueTint(int colorRes) {
        playQueueMod.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setFullScreenListener(View.OnClickListener listener) {
        // A null listener is ignored, so the earlier listener stays attached.
        if (listener != null) {
            fullScreenButton.setOnClickListener(listener);
        }
    }

    public void setVisibleTopToolbar(PlayBackService.DisplayMode displayMode) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) wrap_control.getLayoutParams();
        if (displayMode == PlayBackService.DisplayMode.FULLSCREEN) {
            topToolbarPlayer.setVisibility(VISIBLE);
            // In fullscreen the controls fill the view and the title moves to the top toolbar.
            layoutParams.height = LayoutParams.MATCH_PARENT;
            videoTitle.setVisibility(GONE);
        } else {
            topToolbarPlayer.setVisibility(GONE);
            videoTitle.setVisibility(VISIBLE);
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }
        // Reassigning the mutated params makes the view lay out again with the new height.
        wrap_control.setLayoutParams(layoutParams);
    }

    public void refreshFavoriteIcon() {
        FileInfo currentSong = PlaybackManager.getCurrentFile();
        // With no current file, the icon and the progress updates are left as they are.
        if (currentSong == null) return;
        if (currentSong != null && favoriteStore.isBookMarked(currentSong.path)) {
            ibFavorite.setImageResource(R.drawable.ic_player_like_active);
        } else {
            ibFavorite.setImageResource(R.drawable.ic_player_like);
        }
        startProgressUpdates();
    }

    @OnClick(R.id.ib_favorite)
    void onFavoriteCurrentSong() {
        final FileInfo fileInfo = PlaybackManager.getCurrentFile();
        if (fileInfo == null) return;
        if (favoriteStore.isBookMarked(fileInfo.path)) {
            // The icon changes before the store is updated, giving immediate feedback.
            ibFavorite.setImageResource(R.drawable.ic_player_like);

            ArrayList<FileInfo> songs = new ArrayList<FileInfo>() {
                {
                    add(fileInfo);
                }
            };
            // The store takes a list, so the single file is wrapped in one.
            favoriteStore.removeBookMarks(songs);
            ToastUtils.show(
                    LocaleContextWrapper.wrap(context),
                    R.string.msg_remove_favorite_success);
        } else {
            ibFavorite.setImageResource(R.drawable.ic_player_like_active);
            // Adding goes through PlaybackManager, while removal above talks to the store
            // directly.
            PlaybackManager.addBookMark(fileInfo);
        }
    }
}
