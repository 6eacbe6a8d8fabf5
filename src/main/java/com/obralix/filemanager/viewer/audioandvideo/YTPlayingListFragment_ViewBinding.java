/*
 * Binds the fragment's RecyclerView field and routes the back button's debounced click to
 * onBackClick. unbind clears the field and the listener, and a second unbind throws
 * IllegalStateException.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.filemanagerpro.v2.R;

public class YTPlayingListFragment_ViewBinding implements Unbinder {
  private YTPlayingListFragment target;

  private View viewBack;

  public YTPlayingListFragment_ViewBinding(final YTPlayingListFragment target, View source) {
    this.target = target;

    View view;
    // Throws when rv_playing_songs is missing from the inflated layout or is not a RecyclerView.
    target.rvPlayingSongs = Utils.findRequiredViewAsType(source, R.id.rv_playing_songs, "field 'rvPlayingSongs'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ib_player_back, "method 'onBackClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    YTPlayingListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvPlayingSongs = null;

    // Removing the listener drops its reference to the fragment.
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
