/*
 * Shows the player for a playlist: a swipeable pager of pages plus the player control view that
 * PlayBackService owns, and moves both between a full-screen and a normal container as the
 * orientation changes. launch() loads the queue into PlaybackManager, then opens the screen.
 * onCreate wires up the presenter, pager, orientation listener and menus, but the pager adapter
 * only exists once onPlaybackServiceConnected runs applyActivityTransition. Playback state lives
 * in PlaybackManager and PlayBackService.playerControl, which this screen reads and re-parents.
 * Lifecycle callbacks decide whether leaving quits, dismisses or minimizes playback, and a refresh
 * broadcast drops affected media from the queue.
 */
package com.obralix.filemanager.viewer.audioandvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utils.AdsHelper;
import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.activities.main.FileActionListener;
import com.obralix.filemanager.activities.main.ProgressView;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanager.controller.MediaFileMenuController;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.storage.FloatingPlayerSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.cache.FileListHolder;
import com.obralix.filemanager.viewer.audioandvideo.streamservice.PlayBackService;
import com.obralix.filemanagerpro.v2.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.List;

public class YTPlayerActivity extends PlaybackBaseFragment implements
        FileActionListener,
        ProgressView,
        PlaybackController {

    /**
     * Static, so the 750 ms launch guard applies across every instance. It is only updated when a
     * launch is accepted.
     */
    private static long lastStartTime = 0;
    /**
     * Tracks whether the orientation listener is on. When it is false, onResume forces full screen
     * whatever orientation is requested.
     */
    private boolean orientationEnabled = true;
    /**
     * Cleared in onPause and set in onResume. While false, configuration changes and
     * showCurrentPage leave the layout alone.
     */
    public boolean active = true;
    /**
     * Set from the "from_intent" extra in onNewIntent and cleared 300 ms later. While it is true,
     * the delayed task in onPause does not minimize the player.
     */
    private boolean fromIntent = false;

    @BindView(R.id.ib_player_more)
    ImageButton ibPlayerMore;

    @BindView(R.id.video_full_screen_containner)
    FrameLayout ytContainer;
    @BindView(R.id.player_control_view)
    LinearLayout mPlayerControlView;

    @BindView(R.id.player_control_view_containner)
    FrameLayout mPlayingPlayerViewContainer;
    @BindView(R.id.video_normal_screen_containner)
    FrameLayout ytSmallContainer;

    @BindView(R.id.iv_player_background)
    AppCompatImageView ivPlayerBackground;

    @BindView(R.id.ll_banner_bottom)
    LinearLayout llBannerBottom;

    private Context context;

    private MediaFileMenuController moreOptionsMenu;
    private FileActionHelper fileActions;
    private BookMarkManager favoriteStore;

    private SwipeViewPager swipeViewPager;
    private PlayerPagerAdapter pagerAdapter;

    private PlayerPresenter presenter;
    private OrientationEventListener orientationListener;

    private PopupWindow popupWindow;

    /**
     * Launch new player
     */
    public static void launch(Context context, int startIndex) {
        // Drops repeat launches. Example: accepted at 1000 ms, ignored at 1500 ms (gap 500 ≤ 750),
        // accepted at 1800 ms (gap 800 > 750).
        if (System.currentTimeMillis() - lastStartTime > 750) {
            lastStartTime = System.currentTimeMillis();

            //Prepare data
            PlaybackManager.playList(context, FileListHolder.get(), startIndex);

            //Open player
            Intent intent = new Intent(context, YTPlayerActivity.class);
            intent.putExtra("songPosition", startIndex);
            // NEW_TASK lets a non-activity context start the screen. SINGLE_TOP delivers a
            // relaunch to onNewIntent when this screen is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ytplayer);
        ButterKnife.bind(this);
        Logger.log("");
        this.context = this;
        // The view is attached before start(), so anything start() pushes back has a target.
        presenter = new PlayerPresenter(context);
        presenter.attachView(this);
        presenter.start();
        swipeViewPager = new SwipeViewPager(context);
        // Swiping past the first or last page only shows a toast. The wording is music or video
        // depending on whether the current file is audio.
        swipeViewPager.setOnSwipeOutListener(new SwipeViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOutStart() {
                if (PlaybackManager.getCurrentFile() != null) {
                    ToastUtils.show(YTPlayerActivity.this, FileUtils.isAudioFile(PlaybackManager.getCurrentFile().path) ? R.string.msg_first_music : R.string.msg_first_video);
                }
            }

            @Override
            public void onSwipeOutEnd() {
                if (PlaybackManager.getCurrentFile() != null) {
                    ToastUtils.show(YTPlayerActivity.this, FileUtils.isAudioFile(PlaybackManager.getCurrentFile().path) ? R.string.msg_last_music : R.string.msg_last_video);
                }
            }
        });
        // The pager is built in code rather than inflated, so it is given a fixed id here.
        swipeViewPager.setId(R.id.viewpager_player_id);
        favoriteStore = BaseApplication.getInstance().getManager();
        // Raw sensor angles go straight to the presenter, which decides whether to rotate. The
        // listener is enabled at once via setOrientationEnabled.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int i) {
                presenter.onOrientationChanged(i);
            }
        };
        setOrientationEnabled(true);

        moreOptionsMenu = new MediaFileMenuController(this, this);
        fileActions = new FileActionHelper(this);

        // Load Banner Ads
        AdManager.showBanner(llBannerBottom, AdManager.smallBanner);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop. Unregistering a receiver that was
        // never registered throws, so these two calls must stay paired. The signature permission
        // keeps the broadcast inside the app: only its own file jobs can send it.
        registerReceiver(refreshReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"),
                "com.obralix.filemanagerpro.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }

    /**
     * Takes the "data" list from the broadcast and removes each audio or video entry from the play
     * queue, ignoring other file types. A missing list does nothing; a bad cast or a removal
     * failure is logged, not thrown.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("Refresh Data after Action.");
            try {
                List<FileInfo> filesAction = (List<FileInfo>) intent.getSerializableExtra("data");
                if (filesAction != null) {
                    for (FileInfo f : filesAction) {
                        if (FileUtils.isAudioFile(f.getPath()) ||
                                FileUtils.isVideoFile(f.getPath())) {
                            PlaybackManager.removeFromQueue(f);
                        }
                    }

                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change that arrives while paused is skipped; onResume lays the screen out again from
        // the requested orientation.
        if (active) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                enterFullScreen();
            } else {
                exitFullScreen();
            }
        }

    }

    /**
     * Re-parents the shared control view into mPlayerControlView and the pager into ytContainer.
     * Each view is detached from its current parent first, because addView throws for a view that
     * already has one.
     */
    private void enterFullScreen() {
        try {
            // With the screen closing or no service bound there is no control to move, so nothing
            // changes.
            if (isFinishing() || PlaybackManager.service == null)
                return;
            // The mode is stored first, so isFullScreen reports full screen from here on.
            PlaybackManager.setPlayMode(PlayBackService.DisplayMode.FULLSCREEN);
            PlayBackService.playerControl.setFullScreenIcon(R.drawable.ic_fullscreen_exit_24dp);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (PlayBackService.playerControl.getParent() != null) {
                ((ViewGroup) PlayBackService.playerControl.getParent()).removeView(PlayBackService.playerControl);
            }
            mPlayerControlView.addView(PlayBackService.playerControl);
            if (swipeViewPager.getParent() != null) {
                ((ViewGroup) swipeViewPager.getParent()).removeView(swipeViewPager);
            }
            ytContainer.addView(swipeViewPager);
            PlayBackService.playerControl.onEnterFullScreen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of enterFullScreen: the control goes back to mPlayingPlayerViewContainer and the
     * pager to ytSmallContainer.
     */
    private void exitFullScreen() {
        try {
            if (isFinishing() || PlaybackManager.service == null)
                return;
            PlaybackManager.setPlayMode(PlayBackService.DisplayMode.NORMAL);
            PlayBackService.playerControl.setFullScreenIcon(R.drawable.ic_fullscreen_24dp);
            PlayBackService.playerControl.onExitFullScreen();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (PlayBackService.playerControl.getParent() != null) {
                ((ViewGroup) PlayBackService.playerControl.getParent()).removeView(PlayBackService.playerControl);
            }
            mPlayingPlayerViewContainer.addView(PlayBackService.playerControl);

            if (swipeViewPager.getParent() != null) {
                ((ViewGroup) swipeViewPager.getParent()).removeView(swipeViewPager);
            }
            ytSmallContainer.addView(swipeViewPager);
            // Re-enables the sensor listener that toggleFullScreen switches off, then tells
            // EventBus subscribers that full screen ended.
            setOrientationEnabled(true);
            EventBus.getDefault().post(new BusEvent(PlayerEventType.onExitFullScreen));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyActivityTransition() {
        // The pager is hidden at once (zero-length fade) while the adapter is installed, and faded
        // in 50 ms later by showPagerDelayed.
        ViewCompat.animate(swipeViewPager).alpha(0).setDuration(0).start();
        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
        swipeViewPager.setAdapter(pagerAdapter);
        swipeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The looping adapter reports more pages than real items, so the page is folded
                // back to a queue index. Example: 5 items, page 7 → index 2.
                position = position % pagerAdapter.getRealCount();
                // A page change caused by a data refresh, or one landing on the track already
                // playing, starts no playback. The refresh flag is cleared on every selection.
                if (PlaybackManager.getCurrentIndex() != position && !pagerAdapter.isDataChanged()) {
                    PlaybackManager.playAt(position, PlaybackManager.getPlaylist().getItem(position));
                }
                pagerAdapter.setDataChanged(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        new Handler().postDelayed(this::showPagerDelayed, 50);
        initAds();
    }

    private void showPagerDelayed() {
        // Looping is on only when getRepeatMode() returns 2.
        swipeViewPager.setLoopingViewPager(PlaybackManager.getRepeatMode() == 2);
        pagerAdapter.setLooping(swipeViewPager, PlaybackManager.getRepeatMode() == 2);
        ViewCompat.animate(swipeViewPager).alpha(1).setDuration(500).start();
    }

    /**
     * Same looping setup without the fade. It needs pagerAdapter, so it must not run before the
     * service connects.
     */
    public void refreshPager() {
        swipeViewPager.setLoopingViewPager(PlaybackManager.getRepeatMode() == 2);
        pagerAdapter.setLooping(swipeViewPager, PlaybackManager.getRepeatMode() == 2);
    }

    /**
     * Opens the playing list over the player on the back stack, so the first back press pops it
     * instead of leaving.
     */
    @OnClick
    void onSetBackground() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.video_playlist_containner, YTPlayingListFragment.newInstance())
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @OnClick
    void onBack() {
        onBackPressed();
    }

    /**
     * Goes through the delete confirmation dialog for the current file only; with nothing playing
     * it does nothing.
     */
    @OnClick
    void onDeleteCurrentSong() {
        if (PlaybackManager.getCurrentFile() != null) {
            deleteFile(PlaybackManager.getCurrentFile());
        }
    }

    public void initAds() {
        // Ad consent is requested only when ads are enabled. The consent result is handed to
        // onAdsConsent, which does nothing with it.
        if (AppConfig.adsDisabled) return;
        AdsHelper.requestConsent(this, YTPlayerActivity::onAdsConsent);
    }

    private static void onAdsConsent(boolean isPersonalized) {
    }

    @Override
    public void setBackground(int index) {
        FileUtils.setBackground(this, "", index, ivPlayerBackground);
    }

    @Override
    public void showCurrentPage() {
        try {
            // Moves the pager only when its page, folded to a queue index, differs from the
            // playing index. Example: 4 items, page 9 → 1, so with index 1 playing nothing moves.
            if (active && swipeViewPager.getCurrentItem() % pagerAdapter.getRealCount() != PlaybackManager.getCurrentIndex()) {
                pagerAdapter.setCurrentPosition(swipeViewPager, PlaybackManager.getCurrentIndex());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void refreshPages() {
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Read from the service's play mode, not from the window flags.
     */
    @Override
    public boolean isFullScreen() {
        return PlaybackManager.getPlayMode() == PlayBackService.DisplayMode.FULLSCREEN;
    }

    @Override
    public void setStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * The sensor variants allow either landscape or either portrait direction.
     */
    @Override
    public void setLandscape(boolean landscape) {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag lives 300 ms, longer than the 200 ms delay in onPause, so a pause caused by
        // this relaunch still sees it.
        fromIntent = intent.getBooleanExtra("from_intent", false);
        new Handler().postDelayed(this::resetFromIntent, 300);
        Logger.log("receive from_intent : " + fromIntent);
        // Re-syncs the layout with whatever orientation is currently requested.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    private void resetFromIntent() {
        fromIntent = false;
    }

    @Override
    public void onPlaybackServiceConnected() {
        // Creates pagerAdapter. Until the service connects, pagerAdapter is null, so refreshPager
        // and refreshPages would throw.
        applyActivityTransition();
        // The starting orientation and layout come from the mode the service kept, so a player
        // that was full screen reopens in landscape.
        PlaybackManager.attachActivity(this);
        if (PlaybackManager.getPlayMode() == PlayBackService.DisplayMode.FULLSCREEN) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            enterFullScreen();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            exitFullScreen();
        }
        // playerControl is a static on PlayBackService, so its full-screen, back and more-options
        // callbacks are pointed at this instance on each connect.
        PlayBackService.playerControl.setFullScreenListener(view -> toggleFullScreen(view));
        PlayBackService.playerControl.setOnBackListener(this::onBackClicked);
        PlayBackService.playerControl.setOnPopupListener(this::onShowMoreOptions);
        PlaybackManager.refresh();
    }

    /**
     * Only requests an orientation; the layout swap follows through onConfigurationChanged or
     * onResume. Entering full screen also turns off the sensor listener so the device angle cannot
     * rotate it back.
     */
    private void toggleFullScreen(View view) {
        if (PlaybackManager.getPlayMode() != PlayBackService.DisplayMode.FULLSCREEN) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setOrientationEnabled(false);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * orientationListener must already exist; onCreate builds it before the first call.
     */
    public void setOrientationEnabled(boolean enabled) {
        orientationEnabled = enabled;
        if (enabled) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    @Override
    protected void onDestroy() {
        // With the floating player off, closing the screen tells the service to quit. onPause has
        // already dismissed the player in that case.
        if (!FloatingPlayerSettings.isFloatingPlayerEnabled(this)) {
            Intent intent = new Intent(this, PlayBackService.class);
            intent.setAction("com.obralix.filemanagerpro.v2.video.quitservice");
            startService(intent);
        }
        // The presenter is detached and the sensor stopped before the base teardown.
        presenter.detachView();
        setOrientationEnabled(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Set on every back press, before any of the branches below.
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        // Back press order: pop an open overlay fragment; otherwise leave landscape for portrait;
        // otherwise ask about floating playback once, or finish.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                // The question is shown only while the default preferences lack
                // "floating_media_player". It cannot be cancelled, so only OK closes it and
                // finishes the screen.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains("floating_media_player")) {
                    new MaterialDialog.Builder(this)
                            .items(new CharSequence[]{context.getString(R.string.dlg_item_keep_float_playing)})
                            .content(context.getString(R.string.pref_summary_floating_media_player))
                            .itemsCallbackMultiChoice(new Integer[]{0}, YTPlayerActivity::acceptSelection)
                            .positiveText(R.string.ok)
                            .cancelable(false)
                            .onPositive((materialDialog, dialogAction) -> onKeepFloatingConfirmed(materialDialog, dialogAction))
                            .show();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Returns false for every selection event; the final choice is read from the dialog in
     * onKeepFloatingConfirmed.
     */
    private static boolean acceptSelection(MaterialDialog materialDialog, Integer[] integers, CharSequence[] charSequences) {
        return false;
    }

    private void onKeepFloatingConfirmed(MaterialDialog materialDialog, DialogAction dialogAction) {
        // Stores true when the single item is ticked and false when nothing is selected.
        Prefs.put(context, "floating_media_player", materialDialog.getSelectedIndices().length > 0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        FileUtils.refreshStorage(this);
        if (PlaybackManager.service != null) {
            // On every resume with a connected service, the player's action bar is hidden and
            // dragging locked before the layout is restored.
            PlaybackManager.hideActionBar();
            PlayBackService.lockDrag();
            // A false value means full screen was forced through the control button, so the screen
            // stays full screen whatever orientation is requested.
            if (orientationEnabled) {
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    enterFullScreen();
                } else {
                    exitFullScreen();
                }
            } else {
                enterFullScreen();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing active stops configuration changes and showCurrentPage from touching the layout
        // while paused.
        active = false;
        // Without the floating player, playback is dismissed at once. Otherwise, after 200 ms the
        // player is minimized, unless the pause came from a relaunch.
        if (!FloatingPlayerSettings.isFloatingPlayerEnabled(this)) {
            PlaybackManager.dismissPlayer();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log("end delay 200! check sendIntentToOpenPlayer:" + fromIntent);
                    if (!fromIntent) {
                        // Minimizes through the current pager fragment when it is attached;
                        // otherwise it sends GOTO_MINIMUM to the service, and only if the service
                        // is bound.
                        if (pagerAdapter != null && swipeViewPager != null && pagerAdapter.getItem(swipeViewPager.getCurrentItem()).isAdded()) {
                            ((YTPlayingPlayerFragment) pagerAdapter.getItem(swipeViewPager.getCurrentItem())).minimizeService();
                        } else {
                            if (PlaybackManager.service != null) {
                                Intent intent = new Intent(YTPlayerActivity.this, PlayBackService.class);
                                intent.setAction("com.obralix.filemanagerpro.v2.music.service.action.GOTO_MINIMUM");
                                YTPlayerActivity.this.startService(intent);
                            }
                        }
                    }
                    if (fromIntent) {
                        fromIntent = false;
                    }
                }
            }, 200);
        }
    }

    @OnClick
    void onShowMoreOptions(View view) {
        // The menu is anchored to the tapped view and always targets the playing file.
        moreOptionsMenu.showFor(view, PlaybackManager.getCurrentFile());
    }

    public void notifyQueueChanged() {
        // Queue changes reach other player views through EventBus, not through direct calls.
        EventBus.getDefault().post(new BusEvent(PlayerEventType.onQueueChanged));
    }

    public void deleteFile(FileInfo file) {
        fileActions.showDeleteDialog(this, Collections.singletonList(file));
    }

    @Override
    public void onShowProperties(FileInfo file) {
        // Works on the playing file, not the argument. The type label passed is "audio" or "video"
        // depending on the file's extension check.
        if (PlaybackManager.getCurrentFile() != null) {
            fileActions.showFileProperties(PlaybackManager.getCurrentFile(), FileUtils.isAudioFile(PlaybackManager.getCurrentFile().path) ? "audio" : "video", this);
        }
    }

    @Override
    public void onShare(FileInfo file) {
        if (PlaybackManager.getCurrentFile() != null) {
            // Shares the playing file; the argument is not used.
            FileUtils.shareFile(context, PlaybackManager.getCurrentFile().path);
        }
    }

    @Override
    public void showEmptyView() {

    }

    @Override
    public void onBookmark(FileInfo file) {
        // Bookmarks the given file, but only while something is playing. The refresh then updates
        // the player.
        if (PlaybackManager.getCurrentFile() != null) {
            favoriteStore.addBookMark(file);
            PlaybackManager.refresh();
        }
    }

    @Override
    public void onRemoveBookmark(FileInfo file) {
        if (PlaybackManager.getCurrentFile() != null) {
            // Removes the given file's bookmark and shows the toast through a locale-wrapped
            // context.
            favoriteStore.removeBookMarks(Collections.singletonList(file));
            ToastUtils.show(LocaleContextWrapper.wrap(this), R.string.msg_remove_favorite_success);
            PlaybackManager.refresh();
        }
    }

    @Override
    public boolean isBookmarked(FileInfo file) {
        // A null file counts as not bookmarked; otherwise the lookup goes by path.
        if (file != null) {
            return favoriteStore.isBookMarked(file.getPath());
        }
        return false;
    }
}
