/*
 * Wraps the platform MediaPlayer behind the MediaPlayerCallbacks contract. Most control and query
 * calls pass straight through to it. The queries isPlaying, getCurrentPosition and getDuration
 * turn an IllegalStateException into false or 0 instead. One MediaPlayerListener instance is
 * registered for all eight platform listener types and forwards each event to a notify method of
 * BaseMediaPlayer, which reaches whatever callback the caller set. Both release and resetPlayer
 * clear the caller's callbacks and then register the internal listener again, so callbacks must be
 * set anew after either call.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * {@link MediaPlayerCallbacks} implementation backed by {@link MediaPlayer}.
 */
public class AndroidMediaPlayer extends BaseMediaPlayer {
    /**
     * Guards creation of the platform player and the released check in setDisplay.
     */
    private final Object              lock = new Object();
    private final MediaPlayer         mediaPlayer;
    private final MediaPlayerListener listener;

    private String          dataSourcePath;
    /**
     * Closed and set back to null by releaseDataSource, which both release and resetPlayer call.
     */
    private MediaDataSource dataSource;

    /**
     * Set by release; setDisplay reads it under lock and then skips the platform call.
     */
    private boolean released;

    public AndroidMediaPlayer() {
        synchronized (lock) {
            mediaPlayer = new MediaPlayer();
        }
        // Music stream is the default until setAudioStreamType picks another.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The listener must exist before attachListeners registers it with the platform player.
        listener = new MediaPlayerListener(this);
        attachListeners();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        synchronized (lock) {
            if (!released) {
                mediaPlayer.setDisplay(holder);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // The raw string is kept as given, even when only its path part reaches the player.
        this.dataSourcePath = path;
        // "file" URIs are passed to the player as a plain path
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        // isEmpty runs first because a string with no scheme, such as a bare absolute path, yields
        // a null scheme. A string with the file scheme is reduced to its path. Anything else,
        // including a bare path, goes to the player unchanged.
        if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
            mediaPlayer.setDataSource(uri.getPath());
        } else {
            mediaPlayer.setDataSource(path);
        }
    }

    private void releaseDataSource() {
        if (dataSource != null) {
            try {
                // A close failure is only printed, and the field is still cleared, so release and
                // reset carry on.
                dataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataSource = null;
        }
    }

    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean keepScreenOn) {
        mediaPlayer.setScreenOnWhilePlaying(keepScreenOn);
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        // Querying a player that was released or never got a data source throws, so such a player
        // reports not playing.
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            // player is not in a valid state
        }
        return false;
    }

    @Override
    public void seekTo(long millis) {
        // The cast keeps only the low 32 bits, so positions must fit in int milliseconds.
        mediaPlayer.seekTo((int) millis);
    }

    @Override
    public long getCurrentPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException ise) {
            // Before preparation or after release the position reads as 0 instead of throwing.
            return 0;
        }
    }

    @Override
    public long getDuration() {
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException ise) {
            // An unknown or unavailable duration reads as 0; PlayerControlView only shows
            // durations above 0.
            return 0;
        }
    }

    @Override
    public void release() {
        // Set before the platform release, so a setDisplay call that takes the lock afterwards
        // skips the released player.
        released = true;
        mediaPlayer.release();
        releaseDataSource();
        // Drops every callback the caller registered; attachListeners then wires the platform
        // player back to the internal listener.
        reset();
        attachListeners();
    }

    @Override
    public void resetPlayer() {
        try {
            mediaPlayer.reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        releaseDataSource();
        reset();
        attachListeners();
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    /**
     * Registers the one shared listener for all eight event types; called on construction and
     * again after each release or reset.
     */
    private void attachListeners() {
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnBufferingUpdateListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnSeekCompleteListener(listener);
        mediaPlayer.setOnVideoSizeChangedListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setOnInfoListener(listener);
        mediaPlayer.setOnTimedTextListener(listener);
    }

    @Override
    public int getPlayerType() {
        return 1;
    }


    @Override
    public int getRendererType() {
        return 1;
    }

    /**
     * Each callback reads ownerRef and drops the event when the reference is cleared; otherwise it
     * calls the matching notify method of the enclosing player.
     */
    private class MediaPlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnTimedTextListener {
        public final WeakReference<AndroidMediaPlayer> ownerRef;

        public MediaPlayerListener(AndroidMediaPlayer player) {
            ownerRef = new WeakReference<>(player);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            final AndroidMediaPlayer player = ownerRef.get();
            // With no owner, or no info callback set, this returns false, telling the platform the
            // info was not handled.
            return (player != null && notifyInfo(what, extra));
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            final AndroidMediaPlayer player = ownerRef.get();
            // Returning false from onError lets the platform player go on to call its completion
            // listener.
            return (player != null && notifyError(what, extra));
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            // The platform callback gives only width and height, so sarNum and sarDen are fixed at
            // 1 over 1.
            notifyVideoSizeChanged(width, height, 1, 1);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            notifySeekComplete();
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            notifyBufferingUpdate(percent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            notifyCompletion();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            notifyPrepared();
        }

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            final AndroidMediaPlayer player = ownerRef.get();
            if (player == null) return;
            // A null platform text is forwarded as a null entry; otherwise its bounds and text are
            // copied into a TimedTextEntry.
            TimedTextEntry textEntry = (text == null) ? null : new TimedTextEntry(text.getBounds(), text.getText());
            notifyTimedText(textEntry);
        }
    }
}
