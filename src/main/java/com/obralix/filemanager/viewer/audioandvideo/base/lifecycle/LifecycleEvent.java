/*
 * Five lifecycle stages, from start to destroy, handed to LifecycleListener.
 */
package com.obralix.filemanager.viewer.audioandvideo.base.lifecycle;

public enum LifecycleEvent {
    ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
}
