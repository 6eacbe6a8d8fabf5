/*
 * Holds one view between attachView and detachView; each attach replaces the view and creates a
 * new disposable container.
 */
package com.obralix.filemanager.viewer.audioandvideo.base;

public class BasePresenter<V extends MvpView> {

  private V view;
  private io.reactivex.disposables.CompositeDisposable disposables;

  public void attachView(V mvpView) {
    this.view = mvpView;
    this.disposables = new io.reactivex.disposables.CompositeDisposable();
  }

  public void detachView() {
    view = null;
  }

  public V getView() {
    return view;
  }
}
