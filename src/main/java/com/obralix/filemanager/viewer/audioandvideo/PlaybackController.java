package com.obralix.filemanager.viewer.audioandvideo;

import com.obralix.filemanager.viewer.audioandvideo.base.BaseView;

/**
 * Playback commands that the player UI exposes as a BaseView.
 */
public interface PlaybackController extends BaseView {
    void setPosition(int index);

    boolean isPlaying();

    void playNext();

    void playPrevious();

    void setShuffleEnabled(boolean enable);

    void togglePlayPause();

    void setStatusBarColor(int colorRes);
}
