/*
 * Fragment base that stays subscribed to the default EventBus from onCreate to onDestroy. On the
 * main thread, it redraws its RecyclerView adapter whenever play state, current song or queue
 * events arrive. Subclasses assign adapter, and events that arrive before that are ignored.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.obralix.filemanager.viewer.audioandvideo.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdapterFragment<T extends RecyclerView.Adapter> extends BaseFragment {
	protected T adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusEvent event) {

		if (event.type == PlayerEventType.onPlayStateChanged
				|| event.type == PlayerEventType.onSongChanged
				|| event.type == PlayerEventType.onQueueChanged) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
