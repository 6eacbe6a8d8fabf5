package com.obralix.filemanager.viewer.audioandvideo.player;

import android.view.View;
import android.widget.MediaController;

public interface PlayerViewContract{
    void show();
    /**
     * The parameter is an audio session id, despite the method name.
     */
    void setAudioStream(int audioSessionId);

    void setVideoView(View vv);

    void setMediaController(MediaController.MediaPlayerControl controller);

    void setKeepScreenOn(boolean b);

    boolean isPlaying();

    void hide();
}
