/*
 * Binds ytContainner from the inflated layout and throws if yt_containner is missing or not a
 * FrameLayout. unbind clears it and throws IllegalStateException if already called.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obralix.filemanagerpro.v2.R;

public class YTPlayingPlayerFragment_ViewBinding implements Unbinder {
  private YTPlayingPlayerFragment target;

  public YTPlayingPlayerFragment_ViewBinding(YTPlayingPlayerFragment target, View source) {
    this.target = target;

    target.ytContainner = Utils.findRequiredViewAsType(source, R.id.yt_containner, "field 'ytContainner'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    YTPlayingPlayerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ytContainner = null;
  }
}
