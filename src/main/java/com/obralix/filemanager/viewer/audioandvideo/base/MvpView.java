/*
 * Marker interface with no methods that bounds BasePresenter's view type.
 */
package com.obralix.filemanager.viewer.audioandvideo.base;

public interface MvpView {
}
