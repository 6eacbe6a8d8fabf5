/*
 * Constant build switches for the free build: every ad alias follows SHOW_ADS and isPro follows
 * IS_PRO_VERSION, so changing a base value changes its aliases with it.
 */
package com.obralix.filemanager;

/**
 * Build switches. This is the free build: not pro, ads on.
 */
public final class AppConfig {
    public static final boolean IS_PRO_VERSION = false;
    public static final boolean isPro = IS_PRO_VERSION;

    public static final boolean SHOW_ADS = true;
    public static final boolean showAds = SHOW_ADS;
    public static final boolean isAdsEnabled = SHOW_ADS;
    /**
     * Inverted, so it is true only when SHOW_ADS is false.
     */
    public static final boolean adsDisabled = !SHOW_ADS;
    public static final boolean showBannerAds = SHOW_ADS;
    public static final boolean disableOpenAppAd = false;
    public static final boolean useTestAds = false;

    public static final boolean isAlternateBuild = false;
}
