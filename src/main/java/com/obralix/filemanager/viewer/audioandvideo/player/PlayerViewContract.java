/*
 * Declares the operations the player uses on a media controller view: show and hide, wiring a
 * video view and player control, audio session, screen-on and playing state.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.view.View;
import android.widget.MediaController;

public interface PlayerViewContract{
    void show();
    void setAudioSessionId(int audioSessionId);

    void setVideoView(View vv);

    void setMediaController(MediaController.MediaPlayerControl controller);

    void setKeepScreenOn(boolean b);

    boolean isPlaying();

    void hide();
}
