// Stands in for the maker's AdsHelper (ad consent prompt). With the AdMob stand-in no personalised ad
// is ever served, so consent is answered at once as not personalised.
package com.utils;

import android.app.Activity;

public class AdsHelper {

    public interface ConsentListener {
        void onConsent(boolean isPersonalized);
    }

    public static void requestConsent(Activity activity, ConsentListener listener) {
        listener.onConsent(false);
    }
}
