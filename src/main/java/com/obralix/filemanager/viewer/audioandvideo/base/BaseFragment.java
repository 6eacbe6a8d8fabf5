/*
 * Base fragment for the viewer screens. It remembers its host when that host is a BaseActivity,
 * tells the host when it is attached, and on destroy detaches the host's presenter and hides its
 * progress dialog. The RxJava subscription is disposed when the view is destroyed, and a
 * visibility hook runs each time the fragment is marked visible to the user.
 */
package com.obralix.filemanager.viewer.audioandvideo.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obralix.filemanager.util.FileUtils;

public abstract class BaseFragment extends Fragment implements BaseView {

  protected io.reactivex.disposables.Disposable subscriptions;
  private BaseActivity hostActivity;
  private Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  protected void clearSubscriptions() {
    // Skipping an already disposed subscription makes repeated calls harmless.
    if (subscriptions != null && !subscriptions.isDisposed()) {
      subscriptions.dispose();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // hostActivity is null here if the fragment was attached to any other kind of context.
    FileUtils.onActivityResumed(this.hostActivity);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if (isVisibleToUser) {
      onFragmentVisible();
    }
  }

  public void onFragmentVisible() {

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof BaseActivity) {
      this.hostActivity = (BaseActivity) context;

      this.hostActivity.onReady();
    }
  }

  @Override
  public void detachPresenter() {
    if (hostActivity != null) {
      hostActivity.detachPresenter();
    }
  }

  @Override
  public void onDestroy() {
    if (hostActivity != null) {
      hostActivity.detachPresenter();
    }

    if (hostActivity != null) {
      hostActivity.hideProgress();
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearSubscriptions();
  }

  public BaseActivity getHostActivity() {
    return this.hostActivity;
  }
}
