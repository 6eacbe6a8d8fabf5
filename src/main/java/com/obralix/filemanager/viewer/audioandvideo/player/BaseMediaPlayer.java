/*
 * Holds one optional callback per player event, set through the final setter methods. Subclasses
 * raise events through the protected notify methods, each of which does nothing when no callback
 * is set. reset clears all eight callbacks at once, and AndroidMediaPlayer calls it on release and
 * on reset. Each callback receives this player as its source.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

public abstract class BaseMediaPlayer implements MediaPlayerCallbacks {
    private PreparedCallback preparedListener;
    private CompletionCallback completionListener;
    private BufferingCallback bufferingListener;
    private SeekCompleteCallback seekCompleteListener;
    private VideoSizeCallback videoSizeListener;
    private ErrorCallback errorListener;
    private InfoCallback infoListener;
    private TimedTextCallback timedTextListener;

    @Override
    public final void setPreparedListener(PreparedCallback pListener) {
        preparedListener = pListener;
    }

    @Override
    public final void setCompletionListener(CompletionCallback cListener) {
        completionListener = cListener;
    }

    @Override
    public final void setBufferingListener(BufferingCallback bListener) {
        bufferingListener = bListener;
    }

    @Override
    public final void setVideoSizeListener(VideoSizeCallback vListener) {
        videoSizeListener = vListener;
    }

    @Override
    public final void setErrorListener(ErrorCallback eListener) {
        errorListener = eListener;
    }

    @Override
    public final void setInfoListener(InfoCallback iListener) {
        infoListener = iListener;
    }

    @Override
    public final void setSeekCompleteListener(SeekCompleteCallback sListener) {
        seekCompleteListener = sListener;
    }

    @Override
    public final void setTimedTextListener(TimedTextCallback tListener) {
        timedTextListener = tListener;
    }

    /**
     * Afterwards every notify call is a no-op, and notifyError and notifyInfo return false, until
     * new callbacks are set.
     */
    public void reset() {
        preparedListener = null;
        bufferingListener = null;
        completionListener = null;
        seekCompleteListener = null;
        videoSizeListener = null;
        errorListener = null;
        infoListener = null;
        timedTextListener = null;
    }

    protected final void notifyPrepared() {
        // Reading the field once into a local keeps the null check and the call on the same
        // object, even if reset runs in between.
        final PreparedCallback pListener = preparedListener;
        if (pListener != null) pListener.onPrepared(this);
    }

    protected final void notifyCompletion() {
        final CompletionCallback cListener = completionListener;
        if (cListener != null) cListener.onCompletion(this);
    }

    protected final void notifyBufferingUpdate(int percent) {
        final BufferingCallback bListener = bufferingListener;
        if (bListener != null) bListener.onBufferingUpdate(this, percent);
    }

    protected final void notifySeekComplete() {
        final SeekCompleteCallback sListener = seekCompleteListener;
        if (sListener != null) sListener.onSeekComplete(this);
    }

    protected final void notifyVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        final VideoSizeCallback vListener = videoSizeListener;
        if (vListener != null) vListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
    }

    protected final boolean notifyError(int what, int extra) {
        final ErrorCallback eListener = errorListener;
        // False when no error callback is set, so the event counts as unhandled by the caller of
        // this method.
        return eListener != null && eListener.onError(this, what, extra);
    }

    protected final boolean notifyInfo(int what, int extra) {
        final InfoCallback iListener = infoListener;
        // False when no info callback is set, and otherwise whatever the callback returns.
        return iListener != null && iListener.onInfo(this, what, extra);
    }

    protected final void notifyTimedText(TimedTextEntry textEntry) {
        final TimedTextCallback tListener = timedTextListener;
        if (tListener != null) tListener.onTimedText(this, textEntry);
    }
}
