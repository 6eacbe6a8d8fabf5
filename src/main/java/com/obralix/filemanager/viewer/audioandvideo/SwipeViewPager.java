/*
 * ViewPager that, when looping is off, reports drags past the first or last page to an
 * OnSwipeOutListener. It still passes every touch event on to normal ViewPager handling.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.utils.ToastUtils;

public class SwipeViewPager extends ViewPager {

	private boolean loopingEnabled = false;
	private float swipeThreshold;
	float startX;
	OnSwipeOutListener swipeListener;

	public interface OnSwipeOutListener {
		void onSwipeOutStart();
		void onSwipeOutEnd();
	}

	public SwipeViewPager(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Horizontal distance a drag must exceed before it counts as a swipe out.
		swipeThreshold = ToastUtils.convertDpToPixel(context, 20);
	}

	public void setOnSwipeOutListener(OnSwipeOutListener listener){
		swipeListener = listener;
	}

	public void setLoopingViewPager(boolean loopingEnabled){
		this.loopingEnabled = loopingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (loopingEnabled) {
			return super.onInterceptTouchEvent(ev);
		}

		float x = ev.getX();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				// With a 40 px threshold and startX 100, a move to x 141 on page 0 calls
				// onSwipeOutStart, while x 140 does not. This fires on every such move event, not
				// once per drag.
				if ((startX < x - swipeThreshold) && getCurrentItem() == 0) {
					swipeListener.onSwipeOutStart();
				}
				else if ((startX > x + swipeThreshold) && getCurrentItem() == getAdapter().getCount() - 1) {
					swipeListener.onSwipeOutEnd();
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
