package com.obralix.filemanager.viewer.audioandvideo;

import com.obralix.filemanager.viewer.audioandvideo.base.BaseView;

/**
 * Screen updates that the player UI exposes as a BaseView.
 */
public interface PlaybackController extends BaseView {
    void setBackground(int index);

    boolean isFullScreen();

    void showCurrentPage();

    void refreshPages();

    void setLandscape(boolean landscape);

    void dismissPopup();

    void setStatusBarColor(int colorRes);
}
