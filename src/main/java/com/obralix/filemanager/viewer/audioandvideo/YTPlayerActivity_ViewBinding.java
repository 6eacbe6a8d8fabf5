/*
 * Binds YTPlayerActivity's view fields from a layout root and wires four click handlers; unbind
 * undoes both. The constructor looks each id up once. Views go into the target's fields or, for
 * clickable ones, into this object so unbind can detach their listeners later.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obralix.filemanagerpro.v2.R;

public class YTPlayerActivity_ViewBinding implements Unbinder {
  private YTPlayerActivity target;

  /**
   * Clickable views are kept here only so unbind can clear their listeners.
   */
  private View viewDelete;

  private View viewMore;

  private View viewSettingBackground;

  private View viewBack;

  public YTPlayerActivity_ViewBinding(final YTPlayerActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing from source or the view has another type; the quoted text names
    // the member in that error.
    target.ivPlayerBackground = Utils.findRequiredViewAsType(source, R.id.iv_player_background, "field 'ivPlayerBackground'", AppCompatImageView.class);
    target.ytSmallContainer = Utils.findRequiredViewAsType(source, R.id.video_normal_screen_containner, "field 'ytSmallContainer'", FrameLayout.class);
    // This view is both a field and a click source, so it is looked up once and then cast.
    view = Utils.findRequiredView(source, R.id.ib_player_more, "field 'ibPlayerMore' and method 'onShowMoreOptions'");
    target.ibPlayerMore = Utils.castView(view, R.id.ib_player_more, "field 'ibPlayerMore'", ImageButton.class);
    viewMore = view;
    // The debouncing listener drops further clicks until a re-enable posted to the main thread
    // runs, so quick double taps reach onShowMoreOptions once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowMoreOptions(p0);
      }
    });
    target.llBannerBottom = Utils.findRequiredViewAsType(source, R.id.ll_banner_bottom, "field 'llBannerBottom'", LinearLayout.class);
    target.mPlayingPlayerViewContainer = Utils.findRequiredViewAsType(source, R.id.player_control_view_containner, "field 'mPlayingPlayerViewContainer'", FrameLayout.class);
    target.mPlayerControlView = Utils.findRequiredViewAsType(source, R.id.player_control_view, "field 'mPlayerControlView'", LinearLayout.class);
    target.ytContainer = Utils.findRequiredViewAsType(source, R.id.video_full_screen_containner, "field 'ytContainer'", FrameLayout.class);
    // This button has no field; it is bound only for its onSetBackground click.
    view = Utils.findRequiredView(source, R.id.ib_player_setting_background, "method 'onSetBackground'");
    viewSettingBackground = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetBackground();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_player_back, "method 'onBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_player_delete, "method 'onDeleteCurrentSong'");
    viewDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteCurrentSong();
      }
    });
  }

  @Override
  public void unbind() {
    YTPlayerActivity target = this.target;
    // Clearing target first makes a second unbind call fail fast instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPlayerBackground = null;
    target.ytSmallContainer = null;
    target.ibPlayerMore = null;
    target.llBannerBottom = null;
    target.mPlayingPlayerViewContainer = null;
    target.mPlayerControlView = null;
    target.ytContainer = null;

    // Detaching the listeners drops the anonymous classes' references to the activity.
    viewMore.setOnClickListener(null);
    viewMore = null;
    viewSettingBackground.setOnClickListener(null);
    viewSettingBackground = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewDelete.setOnClickListener(null);
    viewDelete = null;
  }
}
