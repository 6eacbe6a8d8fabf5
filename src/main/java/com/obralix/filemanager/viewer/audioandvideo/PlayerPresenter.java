/*
 * Presenter for the player screen that turns player bus events into view updates on the main
 * thread, and maps device orientation angles to landscape or portrait when system auto-rotate is
 * on. It registers with the default EventBus when constructed and unregisters only in detachView,
 * so each instance must be detached to stop receiving events. Every view call is guarded because
 * the view is null before attachView and after detachView.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.Context;
import android.provider.Settings;

import com.obralix.filemanager.viewer.audioandvideo.base.BasePresenter;
import com.obralix.filemanagerpro.v2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerPresenter extends BasePresenter<PlaybackController> {

    private Context context;

    public PlayerPresenter(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        EventBus.getDefault().unregister(this);
    }

    public void start() {
        setStatusBarColor();
    }

    public void setStatusBarColor() {
        if (getView() != null)
            getView().setStatusBarColor(R.color.colorPrimary);
    }

    /**
     * A song change matches all three checks, so it refreshes the service controls, shows the
     * current page, refreshes the pages and dismisses the popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.type == PlayerEventType.onSongChanged || event.type == PlayerEventType.onPlayStateChanged) {
            PlaybackManager.refresh();
            if (getView() != null)
                getView().showCurrentPage();
        }

        if (event.type == PlayerEventType.onQueueChanged || event.type == PlayerEventType.onSongChanged) {
            if (getView() != null)
                getView().refreshPages();
        }

        if (event.type == PlayerEventType.onSongChanged) {
            if (getView() != null)
                getView().dismissPopup();
        }
    }

    public void onOrientationChanged(int orientation) {
        // Only react when auto-rotate is enabled in the system settings
        int orientationSetting = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // A setting value of 1 means auto-rotate is on; when the setting is missing the default of
        // 0 is used and nothing happens.
        if (orientationSetting == 1) {
            // Angles 60 to 140 and 220 to 300 count as landscape, while 141 to 219 and everything
            // else count as portrait; for example, 90 gives landscape and 180 gives portrait.
            boolean isPortrait = orientation >= 60 && orientation <= 140 ? false
                    : orientation > 140 && orientation < 220 ? true
                    : orientation >= 220 && orientation <= 300 ? false
                    : true;

            // The view switches only when its full-screen state disagrees with the angle, so
            // repeated angles in the same range cause no further calls.
            if (isPortrait) {
                if (getView() != null && getView().isFullScreen())
                    getView().setLandscape(false);
            } else {
                if (getView() != null && !getView().isFullScreen())
                    getView().setLandscape(true);
            }
        }
    }

}
