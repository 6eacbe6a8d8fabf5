/*
 * Runs the interstitial shown when the app opens, while a waiting view is on screen. start
 * requests an ad for the first open-app id and, unless the flow has already ended, polls for up to
 * three seconds. The ad is shown once it is loaded and the app is not paused, at most once per
 * fifteen minutes as tracked by a saved timestamp. The flow ends with Callback.onAdFinished and
 * the view hidden, either when the shown ad closes or at once when there is no ad, the app is
 * paused, or it is too soon. onPause and onResume toggle the paused flag.
 */
package com.obralix.filemanager.ads.admob;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import com.utils.Logger;
import com.utility.Prefs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.ads.AdConfig;

import java.util.ArrayList;

public class OpenAppAd {

    /**
     * onAdStep is optional and fires after each showOrFinish pass; onAdFinished marks the end of
     * the flow.
     */
    public interface Callback {
        default void onAdStep() {
        }

        void onAdFinished();
    }

    private Context context;
    private View view;
    private final Callback listener;
    private CountDownTimer timer;
    private InterstitialAd ad;
    private volatile boolean showing = false;
    private volatile boolean paused = false;
    private ArrayList<String> adUnitIds;
    private int retryCount = 0;
    private int adIndex = 0;
    /**
     * True once the flow has ended; isLoaded returns this, not the ad's load state.
     */
    private boolean adDone = false;

    public OpenAppAd(Context context, final View view, Callback listener) {
        this.context = context;
        this.view = view;
        this.listener = listener;
        this.adUnitIds = AdConfig.getAdUnitIds("ads_interstitial_opa");
    }

    public void start() {
        loadAd(adUnitIds.get(0));
        // With open-app ads off, loadAd has already finished the flow.
        if (!adDone)
            startCountdown();
    }

    private void loadAd(final String adUnitId) {
        if (!AppConfig.disableOpenAppAd) {
            ad = AdManager
                    .loadInterstitial(context, adUnitId, new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            Logger.log("\n---\nadsId: " + adUnitId + "\nmTryToReloadInterstitialOPA: " + retryCount + "\n---");
                            // After the last allowed retry, ad stays null, which makes the next
                            // countdown tick end the flow.
                            ad = null;
                            // retry up to 3 times, cycling through the ad unit ids
                            if (retryCount < 3) {
                                // With two ids the attempts go 0, 1, 0, 1: one first try plus
                                // three retries, after which the counters reset and no further
                                // load starts.
                                retryCount++;
                                adIndex++;
                                if (adIndex >= adUnitIds.size()) {
                                    adIndex = 0;
                                }
                                loadAd(adUnitIds.get(adIndex));
                            } else {
                                retryCount = 0;
                                adIndex = 0;
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            // Acts only on a close after showOrFinish displayed the ad, since
                            // showing is set just before show().
                            if (showing) {
                                showing = false;
                                adDone = true;
                                if (listener != null) {
                                    listener.onAdFinished();
                                }
                                if (view != null)
                                    view.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            showOrFinish();
        }
    }

    private boolean shouldShowAd(){
        // A missing timestamp reads as 0, so the first launch always qualifies; 15 * 60 * 1000 is
        // 900000 ms.
        long lastTime = Prefs.get(context, "KEY_LAST_TIME_SHOW_OPEN_APP", 0L);
        long delta = System.currentTimeMillis() - lastTime;
        return delta >= 15 * 60 * 1000; // 15 minutes
    }

    private void startCountdown() {
        if (view != null)
            view.setVisibility(View.VISIBLE);
        // Too soon since the last shown ad, so the flow ends at once without polling.
        if(!shouldShowAd()){
            showOrFinish();
            return;
        }
        // Polls every 100 ms for 3 s. A null ad, from a null context or exhausted retries, ends
        // the flow early, while a loaded ad is shown as soon as the app is not paused; if neither
        // happens, onFinish makes the last decision.
        timer = new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long l) {
                if (ad == null || (ad.isLoaded() && !paused)) {
                    timer.cancel();
                    showOrFinish();
                } else {
                    long delta = 3000 - l;
                    if (delta >= 3000 && listener != null) {
                        listener.onAdStep();
                    }
                }
            }

            @Override
            public void onFinish() {
                Logger.log("end counter time loading ads!");
                showOrFinish();
            }
        };
        timer.start();
    }

    private void showOrFinish() {
        Logger.log("Ad loading status : " + ((ad != null && ad.isLoaded()) ? "Loaded" : "Loading"));
        // A paused app, an ad still loading, or no ad ends the flow without showing; the timestamp
        // is saved only when the ad is actually shown.
        if (!paused && ad != null && ad.isLoaded()) {
            if(shouldShowAd()){
                showing = true;
                ad.show();
                Prefs.put(context, "KEY_LAST_TIME_SHOW_OPEN_APP", System.currentTimeMillis());
            } else{
                adDone = true;
                if (listener != null) {
                    listener.onAdFinished();
                }
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        } else {
            adDone = true;
            if (listener != null) {
                listener.onAdFinished();
            }
            if (view != null)
                view.setVisibility(View.GONE);
        }
        // Runs on every path, including right after show(), before the shown ad has closed.
        if (listener != null) {
            listener.onAdStep();
        }
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public boolean isLoaded() {
        return adDone;
    }
}
