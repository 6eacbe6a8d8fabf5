/*
 * Single callback that receives each LifecycleEvent one at a time.
 */
package com.obralix.filemanager.viewer.audioandvideo.base.lifecycle;

public interface LifecycleListener {
    void onLifecycleEvent(LifecycleEvent event);
}
