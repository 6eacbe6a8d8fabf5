package com.obralix.filemanager.viewer.audioandvideo.player;

import android.graphics.Rect;

/**
 * One timed-text cue: its bounds and its text.
 */
public class TimedTextEntry {
    private final Rect bounds;
    private final String text;

    public TimedTextEntry(Rect bounds, String text) {
        this.bounds = bounds;
        this.text = text;
    }
}
