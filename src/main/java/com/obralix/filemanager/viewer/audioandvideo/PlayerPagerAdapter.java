/*
 * Pager adapter over the PlaybackManager playlist that can fake endless scrolling. When looping,
 * it reports the playlist size times twice loopFactor pages and starts in the middle copy.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

public class PlayerPagerAdapter extends FragmentStatePagerAdapter {
	public static int loopFactor = 1000;
	private boolean looping = false;
	private boolean dataChanged = false;

	public PlayerPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setLooping(ViewPager viewPager, boolean looping) {
		if (this.looping != looping) {
			this.looping = looping;
			this.dataChanged = true;
			notifyDataSetChanged();
		}

		// E.g. with 5 songs, current index 2 and looping on, this selects item 2 + 5 * 1000 = 5002
		// of 10000; without looping it selects item 2.
		viewPager.setCurrentItem(PlaybackManager.getCurrentIndex() + (PlaybackManager.getPlaylist().size() * (looping ? loopFactor : 0)), false);
	}

	public boolean isDataChanged() {
		return this.dataChanged;
	}

	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}

	public void setCurrentPosition(ViewPager viewPager, int position) {
		// Needs a non-empty playlist, since the modulo by a zero count throws ArithmeticException.
		viewPager.setCurrentItem((position % getRealCount()) + (PlaybackManager.getPlaylist().size() * (looping ? loopFactor : 0)), false);
	}

	@Override
	public Fragment getItem(int position) {
		// Every page is the same player fragment, which moves the shared player view into itself
		// when it becomes the current page.
		return YTPlayingPlayerFragment.newInstance();
	}

	@Override
	public int getCount() {
		return PlaybackManager.getPlaylist().size() * (looping ? loopFactor * 2 : 1);
	}

	public int getRealCount() {
		return PlaybackManager.getPlaylist().size();
	}

	@Override
	public Parcelable saveState() {
		Bundle bundle = ((Bundle) super.saveState());
		if (bundle != null) {
			bundle.putParcelableArray("states", null);
		}
		return bundle;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping existing
		// fragments.
		return POSITION_NONE;
	}
}
