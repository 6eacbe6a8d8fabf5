/*
 * Builds the drawer's rows and wires each one to a single handler that closes the drawer and
 * forwards the tapped view to MainActivity. refresh recomputes which optional rows are visible. It
 * runs on view creation, on every resume, and whenever the gift-ad broadcast arrives while the
 * fragment is resumed. setup must run before a tap can close the drawer.
 */
package com.obralix.filemanager.activities.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

/**
 * The side menu: a column of rows, each handed to MainActivity.onNavigationDrawerItemSelected by
 * its view id; a tap also closes the drawer. The SD card row shows only with an SD card, the gift
 * row only while its ad is loaded (AdManager announces each load result), remove-ads only in the
 * free build.
 */
public class NavigationDrawerFragment extends Fragment {
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private View rootView;

    /**
     * Registered only between onResume and onPause, so loads announced while paused are picked up
     * by the refresh in onResume instead.
     */
    private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Only direct children of this container get the click handler; a row nested deeper would
        // not be wired.
        ViewGroup rows = rootView.findViewById(R.id.ll_rows_settings);
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setOnClickListener(this::onRowClick);
        }
        // Covers the first display; onResume repeats it once the fragment is resumed.
        refresh();
        return rootView;
    }

    /**
     * Until this runs, drawerLayout stays null, so a tap still reaches MainActivity but leaves the
     * drawer open.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
    }

    public void refresh() {
        // Returns early before onCreateView or after detaching, when the views or the Activity are
        // missing.
        if (rootView == null || getActivity() == null) return;
        rootView.findViewById(R.id.ll_sdcard_settings).setVisibility(FileUtils.hasSdCard(getActivity()) ? View.VISIBLE : View.GONE);
        // The gift interstitial may not exist yet, hence the null check before isLoaded.
        rootView.findViewById(R.id.ll_gift_settings).setVisibility(AdManager.giftInterstitial != null && AdManager.giftInterstitial.isLoaded() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_remove_ads_settings).setVisibility(AppConfig.IS_PRO_VERSION ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        getActivity().registerReceiver(giftReceiver, new IntentFilter("action_gift_ad_loaded"));
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(giftReceiver);
    }

    private void onRowClick(View view) {
        // The drawer closes first; then MainActivity decides what to do from the row's view id.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        ((MainActivity) getActivity()).onNavigationDrawerItemSelected(view);
    }
}
