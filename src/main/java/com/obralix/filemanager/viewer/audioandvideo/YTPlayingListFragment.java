/*
 * Shows the player's current playlist in a RecyclerView and keeps the playing row in view.
 * loadPlaylist runs after the view is created and again on queue or song change events. It copies
 * PlaybackManager's playlist files into a local list, creates the adapter once, updates the
 * playing marker and scrolls. A layout listener re-pins the current song when the list height
 * changes moderately, and tapping a row asks PlaybackManager to play that file.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.obralix.filemanager.adapter.MediaPlayingAdapter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class show list of songs in playlist
 */

public class YTPlayingListFragment extends AdapterFragment<MediaPlayingAdapter> {

	private Unbinder unbinder;
	private Context context;
	@BindView(R.id.rv_playing_songs)
	RecyclerView rvPlayingSongs;
	/**
	 * The same list object is given to the adapter, so it is cleared and refilled instead of
	 * replaced.
	 */
	private List<FileInfo> playingSongs = new ArrayList<>();
	/**
	 * Kept as one instance in a field, because each evaluation of a method reference makes a new
	 * object that removeOnLayoutChangeListener would not match.
	 */
	private final View.OnLayoutChangeListener layoutListener = this::onPlaylistLayoutChanged;

	public static YTPlayingListFragment newInstance() {
		Bundle args = new Bundle();
		YTPlayingListFragment fragment = new YTPlayingListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public YTPlayingListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_playing_songs, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadPlaylist();
	}

	/*
	name of button: ib_player_back
	 */
	@OnClick(R.id.ib_player_back)
	public void onBackClick(View view) {
		getHostActivity().onBackPressed();
	}

	private void loadPlaylist() {
		// An empty queue leaves the list, adapter and scroll position untouched.
		if (!PlaybackManager.getQueue().isEmpty()) {
			playingSongs.clear();
			playingSongs.addAll(PlaybackManager.getPlaylist().getFiles());

			if (adapter == null) {
				adapter = new MediaPlayingAdapter(getContext(), playingSongs,
						(v, position) -> onSongClicked(v, position));
				rvPlayingSongs.setLayoutManager(new LinearLayoutManager(context));
				rvPlayingSongs.setAdapter(adapter);
				adapter.setPlaying(PlaybackManager.getCurrentIndex(), PlaybackManager.isPlaying());
			} else {
				adapter.setPlaying(PlaybackManager.getCurrentIndex(), PlaybackManager.isPlaying());
			}
			LinearLayoutManager mLayoutManager = ((LinearLayoutManager) rvPlayingSongs.getLayoutManager());
			int currentPos = PlaybackManager.getCurrentIndex();
			// Pins the current item to the top only with shuffle off, and only when it is
			// not strictly inside the visible range. E.g. with current 5 and visible 2..8 nothing
			// happens; with visible 5..9 it scrolls.
			if (PlaybackManager.getShuffleMode() == 0 && (mLayoutManager.findLastVisibleItemPosition() < currentPos + 1 ||
					mLayoutManager.findFirstVisibleItemPosition() > currentPos - 1)) {
				mLayoutManager.scrollToPositionWithOffset(currentPos, 0);
			}

			// One listener however often this runs: the earlier one is taken off first.
			rvPlayingSongs.removeOnLayoutChangeListener(layoutListener);
			rvPlayingSongs.addOnLayoutChangeListener(layoutListener);
		}
	}

	private void onSongClicked(View v, int position) {
		// Ignores positions outside the copied list, e.g. -1 or any position at or past its size.
		if (playingSongs != null && playingSongs.size() > position && position >= 0) {
			PlaybackManager.playAt(position, playingSongs.get(position));
		}
	}

	private void onPlaylistLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int changeHeight = oldBottom - bottom;
		// The height change is old bottom minus new bottom. E.g. 1000 to 880 gives 120 and
		// re-pins, while 1000 to 700 gives 300 and does not. Index 0 is skipped.
		if (Math.abs(changeHeight) > 50 && Math.abs(changeHeight) < 200 && PlaybackManager.getCurrentIndex() > 0) {
			((LinearLayoutManager) rvPlayingSongs.getLayoutManager()).scrollToPositionWithOffset(PlaybackManager.getCurrentIndex(), 0);
		}
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusEvent event) {
		// Queue or song changes rebuild the copy and rescroll, while play state changes only
		// refresh the marker. The super call then redraws via notifyDataSetChanged for these same
		// types, after the marker is set.
		if (event.type == PlayerEventType.onQueueChanged
				|| event.type == PlayerEventType.onSongChanged) {
			loadPlaylist();
		}
		if (event.type == PlayerEventType.onPlayStateChanged) {
			if (adapter != null) {
				adapter.setPlaying(PlaybackManager.getCurrentIndex(), PlaybackManager.isPlaying());
			}
		}
		super.onMessageEvent(event);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the bound RecyclerView field; EventBus stays registered until onDestroy in the
		// parent.
		unbinder.unbind();
	}
}
