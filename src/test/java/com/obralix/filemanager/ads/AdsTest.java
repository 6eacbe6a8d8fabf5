/*
 * Checks that every ad place lets the app carry on when no ad is delivered. After init, the banner
 * container must stay empty. The open-app ad shows its loading view, and within 500 ms of looper
 * time it hides the view and calls its finish callback. Showing the gift interstitial must return
 * false yet still call its close callback.
 */
package com.obralix.filemanager.ads;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.ads.admob.OpenAppAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The AdMob stand-in never fills: every ad place must give up quietly and let the app go on. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unfilledAdsLetTheAppGoOn() {
        AdManager.init(app);
        LinearLayout banner = new LinearLayout(app);
        AdManager.loadBanner(banner, AdManager.smallBanner);

        FrameLayout loading = new FrameLayout(app);
        AtomicBoolean finished = new AtomicBoolean();
        OpenAppAd openAppAd = new OpenAppAd(app, loading, () -> finished.set(true));
        openAppAd.start();
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Advances the looper's clock so delayed work posted by the open-app ad runs within this
        // half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(finished.get());
        // isLoaded reports true even though no ad arrived; it marks the loading step as over.
        assertTrue(openAppAd.isLoaded());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0, banner.getChildCount());

        AdManager.giftInterstitial.reload();
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean giftClosed = new AtomicBoolean();
        // show returns false when nothing is shown, but it still calls the callback. Callers
        // therefore carry on the same way as after a closed ad.
        assertFalse(AdManager.giftInterstitial.show(() -> giftClosed.set(true)));
        assertTrue(giftClosed.get());
        // A gift-ad-loaded broadcast is expected after reload even though no ad arrived.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "action_gift_ad_loaded".equals(intent.getAction())));
    }
}
