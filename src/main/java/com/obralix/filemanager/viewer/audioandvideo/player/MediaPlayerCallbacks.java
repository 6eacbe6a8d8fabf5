/*
 * Player operations plus one callback interface per event, so the views and the service drive a
 * player through the same calls. IjkVideoView uses the setDataSource, prepareAsync, start, pause,
 * seekTo and release calls and installs the prepared, completion and error callbacks. Each
 * callback hands back the player it came from, which lets a receiver tell a replaced player's late
 * events apart from current ones.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Player abstraction used by the playback service and its views.
 */
public interface MediaPlayerCallbacks {

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void setScreenOnWhilePlaying(boolean keepScreenOn);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    /**
     * Takes milliseconds as a long; IjkVideoView passes its int positions straight through.
     */
    void seekTo(long millis);

    long getCurrentPosition();

    long getDuration();

    void release();

    void resetPlayer();

    void setAudioStreamType(int streamType);

    int getPlayerType();

    int getRendererType();

    void setPreparedListener(PreparedCallback listener);

    void setCompletionListener(CompletionCallback listener);

    void setBufferingListener(BufferingCallback listener);

    void setVideoSizeListener(VideoSizeCallback listener);

    void setErrorListener(ErrorCallback listener);

    void setInfoListener(InfoCallback listener);

    void setSeekCompleteListener(SeekCompleteCallback listener);

    void setTimedTextListener(TimedTextCallback listener);

    interface PreparedCallback {
        void onPrepared(MediaPlayerCallbacks mp);
    }

    interface CompletionCallback {
        void onCompletion(MediaPlayerCallbacks mp);
    }

    interface BufferingCallback {
        void onBufferingUpdate(MediaPlayerCallbacks mp, int percent);
    }

    interface SeekCompleteCallback {
        void onSeekComplete(MediaPlayerCallbacks mp);
    }

    interface VideoSizeCallback {
        void onVideoSizeChanged(MediaPlayerCallbacks mp, int width, int height, int sarNum, int sarDen);
    }

    interface ErrorCallback {
        /**
         * The result reports whether the error was handled, and IjkVideoView returns it to the
         * player through its error lambda.
         */
        boolean onError(MediaPlayerCallbacks mp, int what, int extra);
    }

    interface InfoCallback {
        boolean onInfo(MediaPlayerCallbacks mp, int what, int extra);
    }

    interface TimedTextCallback {
        /**
         * Delivers a TimedTextEntry carrying the cue's bounds and text.
         */
        void onTimedText(MediaPlayerCallbacks mp, TimedTextEntry text);
    }
}
