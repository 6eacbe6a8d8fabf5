/*
 * Holds one InterstitialAd loaded from an ordered list of ad unit ids. It moves to the next id on
 * each failure and reports onAdFailedToLoad(-1) to the outside listener when none is left. A close
 * action runs after a shown ad is closed, or straight away when show finds nothing to display, so
 * callers can put the code that follows the ad in it either way.
 */
package com.obralix.filemanager.ads.admob;

import android.content.Context;

import com.utils.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;

public class InterstitialAdHolder {

    /**
     * The ad from the current attempt; each fallback step replaces it, so isLoaded reflects only
     * the latest id tried.
     */
    InterstitialAd interstitialAd;
    private AdListener listener;
    private Runnable closeAction;

    private ArrayList<String> adUnitIds;
    private Context context;

    public InterstitialAdHolder(ArrayList<String> adUnitIds, Context context) {
        this.adUnitIds = adUnitIds;
        this.context = context;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public InterstitialAdHolder setOnClosed(Runnable closeAction) {
        this.closeAction = closeAction;
        return this;
    }

    /**
     * Has no in-progress guard: each call starts a new chain from the first id and replaces
     * interstitialAd.
     */
    public void load() {
        loadFromIndex(0);
    }

    private void loadFromIndex(final int index) {
        if (adUnitIds == null || adUnitIds.isEmpty() || index >= adUnitIds.size()) {
            if (listener != null)
                listener.onAdFailedToLoad(-1);
            return;
        }
        final String adUnitId;
        // In test mode every step uses the same test id, so a failure is retried once per list
        // entry.
        if (AppConfig.useTestAds) {
            adUnitId = context.getResources().getString(R.string.ad_interstitial_test);
        } else {
            adUnitId = adUnitIds.get(index);
        }

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Logger.log("Load Interstitial Ad  with ID " + adUnitId + " : Success!");
                if (listener != null)
                    listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Logger.log("Load Interstitial Ad  with ID " + adUnitId + " : Failed!");
                // fall back to the next ad unit id
                loadFromIndex(index + 1);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (closeAction != null)
                    closeAction.run();
            }
        });
    }

    public boolean show() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        // Runs the close action at once when no ad is ready, so the caller moves on as if an ad
        // had closed; the action is kept for later calls.
        if (closeAction != null)
            closeAction.run();
        return false;
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public boolean isReady() {
        return isLoaded();
    }

    /**
     * Despite its name, this sets the close action, not the AdListener that setAdListener sets.
     */
    public InterstitialAdHolder setListener(Runnable closeAction) {
        return setOnClosed(closeAction);
    }

    /**
     * Stores the action before showing, so it runs either on close or at once if nothing is
     * loaded.
     */
    public boolean show(Runnable closeAction) {
        setOnClosed(closeAction);
        return show();
    }

    public void reload() {
        load();
    }

    // Drops the close action, so a later close runs nothing
    public void release() {
        closeAction = null;
    }
}
