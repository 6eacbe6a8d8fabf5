/*
 * Connects a PlayerControlView to its inflated layout. Each annotated field is looked up by id in
 * the source view and cast to its declared type, and a missing or wrong-typed view makes the Utils
 * lookup throw, using the descriptive string for its message. The play and favorite views get
 * DebouncingOnClickListener wrappers, which drop rapid repeat clicks, and forward to onClick and
 * onFavoriteCurrentSong. unbind nulls every field and detaches both click listeners.
 */
package com.obralix.filemanager.viewer.audioandvideo.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.filemanagerpro.v2.R;

public class PlayerControlView_ViewBinding implements Unbinder {
  private PlayerControlView target;

  /**
   * Kept so unbind can detach the click listener after the target's field is already cleared.
   */
  private View playButtonView;

  private View favoriteView;

  public PlayerControlView_ViewBinding(final PlayerControlView target, View source) {
    this.target = target;

    View view;
    target.fullScreenButton = Utils.findRequiredViewAsType(source, R.id.control_fullscreen_button, "field 'fullScreenButton'", ImageView.class);
    // Looked up as a plain View first so the same object can hold both the field and the click
    // listener.
    view = Utils.findRequiredView(source, R.id.control_play_button, "field 'playButton' and method 'onClick'");
    target.playButton = Utils.castView(view, R.id.control_play_button, "field 'playButton'", ImageView.class);
    playButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.playQueueMod = Utils.findRequiredViewAsType(source, R.id.control_play_queue, "field 'playQueueMod'", ImageView.class);
    target.sbProgress = Utils.findRequiredViewAsType(source, R.id.control_seek_bar, "field 'sbProgress'", SeekBar.class);
    target.shuffMod = Utils.findRequiredViewAsType(source, R.id.control_play_mod, "field 'shuffMod'", ImageView.class);
    target.skipNext = Utils.findRequiredViewAsType(source, R.id.control_skip_next, "field 'skipNext'", ImageView.class);
    target.skipPrevious = Utils.findRequiredViewAsType(source, R.id.control_skip_previous, "field 'skipPrevious'", ImageView.class);
    target.videoCurrentTime = Utils.findRequiredViewAsType(source, R.id.control_play_current_time, "field 'videoCurrentTime'", TextView.class);
    target.videoDuration = Utils.findRequiredViewAsType(source, R.id.control_play_duration, "field 'videoDuration'", TextView.class);
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.play_video_title, "field 'videoTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ib_favorite, "field 'ibFavorite' and method 'onFavoriteCurrentSong'");
    target.ibFavorite = Utils.castView(view, R.id.ib_favorite, "field 'ibFavorite'", ImageView.class);
    favoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFavoriteCurrentSong();
      }
    });
    // Looked up without a cast because these fields are typed as plain View.
    target.wrap_control = Utils.findRequiredView(source, R.id.wrap_control, "field 'wrap_control'");
    target.ibPlayerBack = Utils.findRequiredView(source, R.id.ib_player_back_top, "field 'ibPlayerBack'");
    target.ibPlayerMore = Utils.findRequiredView(source, R.id.ib_player_more_top, "field 'ibPlayerMore'");
    target.topToolbarPlayer = Utils.findRequiredView(source, R.id.topToolbarPlayer, "field 'topToolbarPlayer'");
    target.playVideoTitleTop = Utils.findRequiredViewAsType(source, R.id.play_video_title_top, "field 'playVideoTitleTop'", TextView.class);
  }

  @Override
  public void unbind() {
    PlayerControlView target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fullScreenButton = null;
    target.playButton = null;
    target.playQueueMod = null;
    target.sbProgress = null;
    target.shuffMod = null;
    target.skipNext = null;
    target.skipPrevious = null;
    target.videoCurrentTime = null;
    target.videoDuration = null;
    target.videoTitle = null;
    target.ibFavorite = null;
    target.wrap_control = null;
    target.ibPlayerBack = null;
    target.ibPlayerMore = null;
    target.topToolbarPlayer = null;
    target.playVideoTitleTop = null;

    // Detaching the listeners removes the wrappers' references to the target view.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    favoriteView.setOnClickListener(null);
    favoriteView = null;
  }
}
