/*
 * Base activity for the audio and video viewer screens. It wraps the base context for locale,
 * plays a slide-in transition on creation, owns one progress dialog, and forwards each start,
 * resume, pause, stop and destroy callback to an optional lifecycle listener. The resumed flag is
 * true only between onResume and onPause. On destroy it hides the dialog and detaches the
 * presenter before calling the superclass.
 */
package com.obralix.filemanager.viewer.audioandvideo.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.Logger;
import com.obralix.filemanager.viewer.audioandvideo.LocaleContextWrapper;
import com.obralix.filemanager.viewer.audioandvideo.base.lifecycle.LifecycleEvent;
import com.obralix.filemanager.viewer.audioandvideo.base.lifecycle.LifecycleListener;
import com.obralix.filemanagerpro.v2.R;

public abstract class BaseActivity extends com.obralix.filemanager.activities.base.BaseActivity implements BaseView {

  protected int counter = 0;
  private int retryCount = 0;
  private MaterialDialog progressDialog;
  public boolean resumed = false;

  private LifecycleListener lifecycleListener;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Clear focus and hide the keyboard when touching outside the focused EditText
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (v instanceof EditText) {
        android.graphics.Rect outRect = new android.graphics.Rect();
        v.getGlobalVisibleRect(outRect);
        if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
          v.clearFocus();
          ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applyActivityTransition();
  }

  public Context getHostContext() {
    return this;
  }

  public void showProgress() {
    // Any dialog already showing is dismissed first, so this field keeps at most one on screen; if
    // building or showing throws, the exception is logged and no new dialog appears.
    hideProgress();
    try {
      progressDialog = new MaterialDialog.Builder(this).content(R.string.lbl_please_wait).progress(true, 0).widgetColor(ContextCompat.getColor(this, R.color.colorPrimary)).show();
    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  public void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    dispatchLifecycle(LifecycleEvent.ON_START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    dispatchLifecycle(LifecycleEvent.ON_RESUME);
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    dispatchLifecycle(LifecycleEvent.ON_PAUSE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    dispatchLifecycle(LifecycleEvent.ON_STOP);
  }

  @Override
  protected void onDestroy() {
    // The dialog is dismissed and the presenter detached before ON_DESTROY reaches the listener
    // and before the superclass tears the activity down.
    hideProgress();
    detachPresenter();
    progressDialog = null;
    dispatchLifecycle(LifecycleEvent.ON_DESTROY);
    super.onDestroy();
  }

  /**
   * Events are dropped when no listener is set.
   */
  private void dispatchLifecycle(final LifecycleEvent lifecycleEvent) {
    if (lifecycleListener != null) {
      lifecycleListener.onLifecycleEvent(lifecycleEvent);
    }
  }

  /**
   * Empty hook; BaseFragment calls it when it is attached to this activity.
   */
  public void onReady() {

  }

  protected void onSetupComplete() {

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LocaleContextWrapper.wrap(this);
  }

  @Override
  protected void attachBaseContext(Context baseContext) {
    super.attachBaseContext(LocaleContextWrapper.wrap(baseContext));
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void applyActivityTransition() {
    // The transition is applied only on API 21 and above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return;
    }

    overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out);
  }
}
