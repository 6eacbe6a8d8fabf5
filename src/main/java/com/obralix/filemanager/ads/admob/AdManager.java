/*
 * Keeps app-wide ad objects in static fields and drives their loading and display. init builds the
 * small, empty-screen and quit-dialog banners and the gift interstitial, then loads them, with the
 * quit-dialog banner two seconds after the rest. The new-file banner is built lazily by
 * loadNewFileBanner. showBanner moves a loaded banner's view into a container, or starts a load
 * and calls itself again once the banner reports success. loadInterstitial and buildAdRequest
 * serve one-off interstitials, swapping in the test unit id and a hashed test device id when
 * AppConfig.useTestAds is set.
 */
package com.obralix.filemanager.ads.admob;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.utils.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.ads.AdConfig;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanagerpro.v2.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdManager {

    public static BannerAd smallBanner;
    public static BannerAd emptyScreenBanner;
    public static BannerAd quitDialogBanner;
    public static BannerAd newFileBanner;
    public static InterstitialAdHolder giftInterstitial;
    public static int pendingCount = 0;

    /**
     * Set on the first init call and never cleared here, so later calls return at once, even with
     * another context.
     */
    private static boolean initialized = false;

    public static void init(final Context context){
        if(initialized){
            return;
        }
        initialized = true;

        if(smallBanner == null){
            smallBanner = new BannerAd(AdConfig.getAdUnitIds("ads_small_banner"), context)
                    .setAdSize(AdSize.BANNER);
        }

        if(giftInterstitial == null){
            giftInterstitial = new InterstitialAdHolder(AdConfig.getAdUnitIds("ads_interstitial_gift"), context);
        }

        if(emptyScreenBanner == null){
            emptyScreenBanner = new BannerAd(
                    AdConfig.getAdUnitIds("ads_medium_banner_empty_screen"),
                    context
            ).setAdSize(AdSize.MEDIUM_RECTANGLE);
        }

        if(quitDialogBanner == null){
            quitDialogBanner = new BannerAd(
                    AdConfig.getAdUnitIds("ads_medium_banner_quit_dialog"),
                    context
            ).setAdSize(AdSize.MEDIUM_RECTANGLE);
        }

        smallBanner.load();

        // Set before load so the first result reaches it; success and failure send the same
        // broadcast, so receivers learn only that loading has ended, not how.
        giftInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                BaseApplication.getInstance().sendBroadcast(new Intent("action_gift_ad_loaded"));
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                BaseApplication.getInstance().sendBroadcast(new Intent("action_gift_ad_loaded"));
            }
        });
        giftInterstitial.load();

        emptyScreenBanner.load();

        // wait and load quit dialog banner
        new Handler().postDelayed(() -> {
            // Handler() binds to the Looper of the thread that called init, so init must run on a
            // thread that has one; by the time this runs, the other three loads have already
            // started.
            loadQuitDialogBanner();
        }, 2000);
    }

    private static void loadQuitDialogBanner(){
        quitDialogBanner.load();
    }

    private static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (AppConfig.useTestAds)
            builder.addTestDevice(getHashedDeviceId(context));
        return builder.build();
    }

    /**
     * Uses LARGE_BANNER, unlike the medium rectangles built in init; a repeat call reuses the
     * holder, and BannerAd.load ignores it while a load is still running.
     */
    public static void loadNewFileBanner(Context context){
        if(newFileBanner == null){
            newFileBanner = new BannerAd(
                    AdConfig.getAdUnitIds("ads_medium_banner_newfile_dialog"),
                    context
            ).setAdSize(AdSize.LARGE_BANNER);
        }
        newFileBanner.load();
    }

    /**
     * Returns null only for a null context; otherwise returns the ad at once, before it has
     * loaded, with the listener attached ahead of loadAd.
     */
    public static InterstitialAd loadInterstitial(Context context, String adsBlockId, AdListener listener) {
        if (context == null)
            return null;
        String adsBlockRealId = adsBlockId;
        if (AppConfig.useTestAds)
            adsBlockRealId = context.getString(R.string.ad_interstitial_test);

        InterstitialAd interstitialAdObj = new InterstitialAd(context);
        interstitialAdObj.setAdUnitId(adsBlockRealId);
        if (listener != null)
            interstitialAdObj.setAdListener(listener);
        interstitialAdObj.loadAd(buildAdRequest(context));
        return interstitialAdObj;
    }

    /**
     * Does nothing when banners are switched off or no holder is given; exceptions from view
     * handling are logged, not thrown.
     */
    public static void showBanner(ViewGroup container, BannerAd bannerAd) {
        if (!AppConfig.showBannerAds || bannerAd == null) {
            return;
        }
        try {
            if (bannerAd.isLoaded()) {
                Logger.log("let add banner to container!");
                // An AdView can have only one parent, so it is detached first; removeAllViews
                // clears every child of the old parent, not just the ad.
                if(bannerAd.adView.getParent() != null){
                    ((ViewGroup)bannerAd.adView.getParent()).removeAllViews();
                }
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                container.addView(bannerAd.adView);
            } else {
                // load the banner and show it once it is ready
                bannerAd.load();
                // Replaces any listener the banner had. If load returned early because a load was
                // already running, this listener still fires when that load succeeds; on failure
                // the default no-op handler leaves the container untouched.
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // loaded is already true by now, so this call takes the attach branch; the
                        // listener is then cleared so later reloads do not attach into this
                        // container again.
                        showBanner(container, bannerAd);
                        bannerAd.setAdListener(null);
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public static void loadBanner(ViewGroup container, BannerAd bannerAd) {
        showBanner(container, bannerAd);
    }

    public static void showEmptyScreenBanner(ViewGroup container, BannerAd bannerAd) {
        showBanner(container, bannerAd);
    }

    @SuppressLint("HardwareIds")
    private static String getHashedDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String deviceId = null;

            // code hash androidId
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(androidId.getBytes());
            byte[] digestBytes = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte digestByte : digestBytes) {
                StringBuilder hex = new StringBuilder(Integer.toHexString(digestByte & 0xFF));

                // toHexString drops leading zeros, so a byte of 0x0A gives "a" and is padded to
                // "0a"; a byte of -1 masked with 0xFF gives "ff", for 32 hex digits from the
                // 16-byte MD5 digest.
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                sb.append(hex);
            }
            deviceId = sb.toString();

            return deviceId.toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
