/*
 * Pager page that hosts the single player layout owned by PlaybackManager. When the page becomes
 * the visible one, attachPlayerView moves that layout out of the window manager and its current
 * parent into this page's container. This happens on setMenuVisibility true, on resume while
 * visible, or on leaving full screen. EventBus registration follows the view: it is made in
 * onCreateView and dropped in onDestroyView.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.obralix.filemanager.storage.FloatingPlayerSettings;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;
import com.obralix.filemanager.viewer.audioandvideo.base.BaseFragment;
import com.obralix.filemanagerpro.v2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Player fragment in playlist slider
 */

public class YTPlayingPlayerFragment extends BaseFragment {

	private Unbinder unbinder;
	private Context context;
	@BindView(R.id.yt_containner)
	FrameLayout ytContainner;
	/**
	 * Remembers visibility so attachment can be retried once the view exists.
	 */
	private boolean menuVisible=false;
	public YTPlayingPlayerFragment() {
	}

	public static YTPlayingPlayerFragment newInstance() {
		Bundle args = new Bundle();
		YTPlayingPlayerFragment fragment = new YTPlayingPlayerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		View view = inflater.inflate(R.layout.fragment_yt_playing_player, container, false);
		unbinder = ButterKnife.bind(this, view);
		EventBus.getDefault().register(this);
		return view;
	}


	public void minimizeService() {
		if (getView() == null) return;
		if (FloatingPlayerSettings.isFloatingPlayerEnabled(context) && PlaybackManager.getPlayMode() != PlayBackService.DisplayMode.FULLSCREEN) {
			Intent intent = new Intent(getActivity(), PlayBackService.class);
			intent.setAction("com.obralix.filemanagerpro.v2.music.service.action.GOTO_MINIMUM");
			getActivity().startService(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (menuVisible)
			attachPlayerView();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		this.menuVisible = menuVisible;
		// FragmentStatePagerAdapter calls this with true on the current page, which is when the
		// player moves here.
		if (menuVisible) {
			attachPlayerView();
		}
	}

	public void attachPlayerView() {
		// Set before the view check so onResume can attach later when this runs before
		// onCreateView.
		menuVisible = true;
		if (getView() == null) return;
		if (PlaybackManager.getPlayerLayout() != null) {
			PlayBackService.lockDrag();
			// A filled container means the player is already here, so repeated calls do nothing.
			if (ytContainner.getChildCount() == 0) {
				try {
					// Removing a view the window manager does not hold throws. The catch lets the
					// player be taken from the window when it is there, and the call is ignored
					// otherwise.
					PlaybackManager.getWindowManager()
							.removeView(PlaybackManager.getPlayerView());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A view can have only one parent, so it is detached from wherever it is before
				// addView.
				if (PlaybackManager.getPlayerLayout().getParent() != null) {
					((ViewGroup) PlaybackManager.getPlayerLayout().getParent()).removeView(PlaybackManager.getPlayerLayout());
				}
				ytContainner.addView(PlaybackManager.getPlayerLayout());
				PlayBackService.PlayerView.onPlayerAttached();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusEvent event) {
		if (event.type == PlayerEventType.onExitFullScreen) {
			if (menuVisible)
				attachPlayerView();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		EventBus.getDefault().unregister(this);
	}
}
