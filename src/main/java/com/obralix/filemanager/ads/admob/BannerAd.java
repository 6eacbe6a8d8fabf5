/*
 * Wraps an AdView that tries an ordered list of ad unit ids. load starts at the first id, each
 * failure discards the view and tries the next one, and running past the end reports
 * onAdFailedToLoad(-1) to the outside listener. The loading flag keeps one chain running at a
 * time, and loaded tells callers that the current adView is ready to attach. With
 * AppConfig.useTestAds set, every attempt uses the test id, so the same id is retried once per
 * list entry.
 */
package com.obralix.filemanager.ads.admob;

import android.content.Context;

import com.utils.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;

public class BannerAd {
    public AdView adView;
    private AdSize adSize = AdSize.SMART_BANNER;
    private boolean loading = false;
    private AdListener listener;
    private boolean loaded = false;

    private ArrayList<String> adUnitIds;
    private Context context;

    public BannerAd(ArrayList<String> adUnitIds, Context context) {
        this.adUnitIds = adUnitIds;
        this.context = context;
    }

    public BannerAd setAdSize(AdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    public BannerAd setAdListener(AdListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        // A call while a chain is running is ignored; loading is cleared only on success or when
        // the list runs out.
        if (loading)
            return;
        loading = true;
        loadFromIndex(0);
    }

    private void loadFromIndex(final int index) {
        // A fresh AdView is made even before the range check, so after the list runs out adView is
        // an unloaded view rather than null; an empty list fails at once.
        loaded = false;
        adView = new AdView(context);
        if (index >= adUnitIds.size()) {
            if (listener != null)
                listener.onAdFailedToLoad(-1);
            loading = false;
            return;
        }
        final String adUnitId;
        if (AppConfig.useTestAds) {
            adUnitId = context.getResources().getString(R.string.ad_banner_test);
        } else {
            adUnitId = adUnitIds.get(index);
        }
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
                loading = false;
                Logger.log("Load Banner Ad  with ID " + adUnitId + " : Success!");
                if (listener != null)
                    listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Logger.log("Load Banner Ad  with ID " + adUnitId + " : Failed - " + i);
                adView = null;
                // fall back to the next ad unit id
                loadFromIndex(index + 1);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public boolean isLoaded() {
        return loaded;
    }
}
