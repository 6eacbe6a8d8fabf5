/*
 * View contract that adds a way to detach its presenter.
 */
package com.obralix.filemanager.viewer.audioandvideo.base;

public interface BaseView extends MvpView {

  void detachPresenter();

}
