/*
 * Six change hooks with no arguments: a receiver re-reads metadata, queue, play state, media
 * store, repeat or shuffle mode itself.
 */
package com.obralix.filemanager.viewer.audioandvideo;

/**
 * Playback callbacks fanned out by PlaybackBaseFragment.
 */
public interface PlaybackListener {
    void onMetaChanged();

    void onQueueChanged();

    void onPlayStateChanged();

    void onMediaStoreChanged();

    void onRepeatModeChanged();

    void onShuffleModeChanged();
}
