/*
 * Wraps one AndroidMediaPlayer per URI and keeps the wanted state apart from the player's own:
 * targetPlaying and pendingSeek record what callers asked for, and onPrepared applies them once
 * the player is ready. Each player gets callbacks bound to that instance, and every callback
 * ignores a player that has since been replaced. The surface callbacks only attach or detach the
 * display. When handleAudioFocus is set, audio focus is requested on start and abandoned on pause
 * and on release.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The player's video view around {@link AndroidMediaPlayer}. start() and seekTo() may come before
 * the player is prepared: they are kept and applied once it is. The player lives on when the
 * surface goes away (audio mode, or while the view moves between the floating window and the
 * activity); only the display is dropped and bound again.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback,
        AudioManager.OnAudioFocusChangeListener {

    public interface PlayStateListener {
        void onPlayStateChanged(boolean playing);
    }

    private AndroidMediaPlayer player;
    private SurfaceHolder surfaceHolder;
    /**
     * True only between the current player's onPrepared and its release; every player call below
     * is gated on it.
     */
    private boolean prepared;
    /**
     * What the caller wants, kept across preparation and across setVideoURI, so a start() before
     * the player is ready still plays once it is prepared.
     */
    private boolean targetPlaying;
    /**
     * Milliseconds to seek to once prepared; zero means no pending seek.
     */
    private int pendingSeek;
    private boolean videoMode;
    private boolean handleAudioFocus;

    private MediaPlayerCallbacks.CompletionCallback completionListener;
    private MediaPlayerCallbacks.ErrorCallback errorListener;
    private MediaPlayerCallbacks.PreparedCallback preparedListener;
    private PlayStateListener playStateListener;

    public IjkVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setHandleAudioFocus(boolean handleAudioFocus) {
        this.handleAudioFocus = handleAudioFocus;
    }

    public void setOnCompletionListener(MediaPlayerCallbacks.CompletionCallback listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayerCallbacks.ErrorCallback listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayerCallbacks.PreparedCallback listener) {
        preparedListener = listener;
    }

    public void setPlayStateListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    /**
     * Audio plays without a display; video binds the surface whenever there is one.
     */
    public void setPlayMode(boolean audio, boolean video, boolean unused) {
        // Only video without audio binds a display; any call with audio set to true plays without
        // a picture.
        videoMode = video && !audio;
    }

    public void setVideoURI(Uri uri) {
        // false keeps targetPlaying, so switching files while playing continues playback with the
        // new one.
        release(false);
        player = new AndroidMediaPlayer();
        // The callbacks capture this instance, so late events from a released player fail the mp
        // != player checks below.
        final AndroidMediaPlayer mp = player;
        mp.setPreparedListener(p -> onPrepared(mp));
        mp.setCompletionListener(p -> onCompletion(mp));
        mp.setErrorListener((p, what, extra) -> onError(mp, what, extra));
        // When there is no surface yet, surfaceCreated binds it later.
        if (videoMode && surfaceHolder != null) {
            mp.setDisplay(surfaceHolder);
        }
        try {
            mp.setDataSource(getContext(), uri, null);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failing setDataSource or prepareAsync goes through the same error path as a player
            // error, which clears targetPlaying.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onPrepared(AndroidMediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        // Zero counts as no pending seek; for example, seekTo(5000) called before preparation
        // seeks here and then resets pendingSeek to 0.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
        // The seek and the listener run first, so playback starts at the requested position.
        if (targetPlaying) {
            start();
        }
    }

    private void onCompletion(AndroidMediaPlayer mp) {
        if (mp != player) return;
        targetPlaying = false;
        notifyPlayState(false);
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    private boolean onError(AndroidMediaPlayer mp, int what, int extra) {
        // An error from a stale player is reported as handled and changes nothing.
        if (mp != player) return true;
        targetPlaying = false;
        notifyPlayState(false);
        // With no listener set, the error counts as handled.
        return errorListener == null || errorListener.onError(mp, what, extra);
    }

    public void start() {
        targetPlaying = true;
        // Before preparation only the wish is recorded; onPrepared calls start again.
        if (player != null && prepared) {
            if (handleAudioFocus) {
                getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            player.start();
            notifyPlayState(true);
        }
    }

    public void pause() {
        targetPlaying = false;
        if (player != null && prepared) {
            player.pause();
            if (handleAudioFocus) {
                getAudioManager().abandonAudioFocus(this);
            }
            notifyPlayState(false);
        }
    }

    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        } else {
            // Before preparation the seek waits for onPrepared, and a later call overwrites an
            // earlier one.
            pendingSeek = msec;
        }
    }

    public long getCurrentPosition() {
        // Reads 0 until the player is prepared.
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Releases the player; with clearTargetState a pending start is dropped too.
     */
    public void release(boolean clearTargetState) {
        if (player != null) {
            // Read before release, because afterwards isPlaying is false and the listener would
            // miss the stop.
            boolean wasPlaying = isPlaying();
            player.release();
            player = null;
            prepared = false;
            pendingSeek = 0;
            if (handleAudioFocus) {
                getAudioManager().abandonAudioFocus(this);
            }
            if (wasPlaying) {
                notifyPlayState(false);
            }
        }
        if (clearTargetState) {
            targetPlaying = false;
        }
    }

    private void notifyPlayState(boolean playing) {
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(playing);
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a full or transient loss pauses: a duckable loss keeps playing, and regained focus
        // does not resume, since pause cleared targetPlaying.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            pause();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Audio mode keeps the holder but never binds it.
        if (player != null && videoMode) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            // Detaching the display lets the player keep playing without a surface.
            player.setDisplay(null);
        }
    }
}
