/*
 * Full-screen image browser over the list held by FileListHolder. onCreate opens the pager at the
 * "position" extra, and each page change updates the "n/total" title and broadcasts reset messages
 * to the neighbouring pages. The toolbar hides itself after ten seconds through a small state
 * machine (state, handler, hideActionBarTask), which page taps toggle via toggleActionBar. File
 * actions go to FileActionHelper, MediaFileMenuController and BookMarkManager. A
 * REFRESH_DATA_FRAGMENT broadcast removes the page currently shown.
 */
package com.obralix.filemanager.viewer.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.utils.Logger;
import com.utility.Prefs;
import com.obralix.filemanager.AppConfig;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.activities.main.FileActionListener;
import com.obralix.filemanager.activities.main.ProgressView;
import com.obralix.filemanager.cache.FileListHolder;
import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanager.controller.MediaFileMenuController;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.Collections;
import java.util.List;

public class ImageViewerActivity extends BaseActivity implements FileActionListener, ProgressView {
    ImageViewPager viewPager;
    ActionBar actionBar;
    BookMarkManager bookMarkManager;
    List<FileInfo> files;
    ImagePagerAdapter pagerAdapter;
    LinearLayout bannerLayout;
    MediaFileMenuController popupMenuHelper;

    FileActionHelper fileController;
    /**
     * Toolbar states: CANCEL is shown with no hide pending, SCHEDULE is set when a hide is posted,
     * and HIDE is hidden.
     */
    private static final int STATE_CANCEL = 0;
    private static final int STATE_SCHEDULE = 1;
    private static final int STATE_HIDE = 2;
    private int state = STATE_CANCEL;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        bookMarkManager = new BookMarkManager(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        viewPager = (ImageViewPager) findViewById(R.id.image_viewpager);
        handler = new Handler();
        // This same list object is passed to the adapter below, so removals made through the
        // adapter are seen by the title and page-change code here.
        files = FileListHolder.get();
        int position = 0;
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Defaults to the first image when the extra is missing. An index past the end leaves
            // the title unset.
            position = extra.getInt("position", 0);
        }
        updateTitle(position);
        // Does nothing when updateTitle has already scheduled the hide, since scheduleHide posts
        // only from STATE_CANCEL.
        scheduleHide();
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), files);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets the pages to the left and right of the new one, so the one just left
                // returns to scale 1. The first and last positions have only one neighbour.
                if (position > 0) {
                    Intent resetIntent = new Intent("reset_image");
                    resetIntent.putExtra("reset_file_info", files.get(position - 1));
                    LocalBroadcastManager.getInstance(ImageViewerActivity.this).sendBroadcast(resetIntent);
                }
                if (position < files.size() - 1) {
                    Intent resetIntent = new Intent("reset_image");
                    resetIntent.putExtra("reset_file_info", files.get(position + 1));
                    LocalBroadcastManager.getInstance(ImageViewerActivity.this).sendBroadcast(resetIntent);
                }
                updateTitle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bannerLayout = (LinearLayout) findViewById(R.id.ll_banner_main);
        if (AppConfig.showAds) {
            AdManager.showBanner(bannerLayout, AdManager.smallBanner);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        popupMenuHelper=new MediaFileMenuController(this, this);
        fileController=new FileActionHelper(this);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Refresh Data after Action.");
            // Example: with 3 files and page 2 showing, the removal leaves 2, so currentItem
            // equals the count and the pager moves to page 1. An empty list closes the viewer.
            int currentItem = viewPager.getCurrentItem();
            pagerAdapter.removeAt(currentItem);
            if(pagerAdapter.getCount() == 0){
                finish();
            }else {
                if(currentItem == pagerAdapter.getCount()){
                    viewPager.setCurrentItem(currentItem-1);
                }
                updateTitle(viewPager.getCurrentItem());
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // A global broadcast, unlike the LocalBroadcastManager reset messages, taken only from
        // senders holding the app's signature permission. It is only received between onStart
        // and onStop.
        registerReceiver(this.refreshReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"),
                "com.obralix.filemanagerpro.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }

    private void updateTitle(int item) {
        Logger.debug("state : " + state);
        // Skipped when the list is missing or item is past its end. item is 0-based, so page 0 of
        // 5 shows "1/5".
        if (files != null && files.size() > item) {
            actionBar.setTitle((item + 1) + "/" + files.size());
            actionBar.setSubtitle(files.get(item).getName());
            // Each title change tries to schedule the auto-hide, but a pending hide is not
            // restarted. The ten seconds run from when it was first posted.
            scheduleHide();
        }
    }

    public void toggleActionBar() {
        Logger.debug("state : " + state);
        // A tap shows a hidden toolbar and otherwise hides it at once, dropping any pending hide
        // first.
        if (state == STATE_HIDE) {
            showActionBar();
        } else {
            cancelHide();
            hideActionBarTask.run();
        }
    }

    private void showActionBar() {
        Logger.debug("state : " + state);
        if (state == STATE_HIDE) {
            // Returns to CANCEL so the next updateTitle can schedule another hide. Nothing is
            // scheduled here.
            state = STATE_CANCEL;
            actionBar.show();
        }
    }

    private void scheduleHide() {
        Logger.debug("state : " + state);
        if (state == STATE_CANCEL) {
            state = STATE_SCHEDULE;
            handler.postDelayed(hideActionBarTask, 10000);
        }
    }

    public void cancelHide() {
        Logger.debug("state : " + state);
        if (state == STATE_SCHEDULE) {
            // Leaves state unchanged. toggleActionBar follows this call with the hide itself,
            // which sets STATE_HIDE.
            handler.removeCallbacks(hideActionBarTask);
        }
    }

    private Runnable hideActionBarTask = new Runnable() {
        @Override
        public void run() {
            actionBar.hide();
            state = STATE_HIDE;
            Logger.debug("state : " + state);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_media_compact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Prefs.putValue(ImageViewerActivity.this, "KEY_APP_IS_UNLOCKED", true);
                finish();
                break;
            case R.id.action_delete:
                deleteFile(pagerAdapter.getFileAt(viewPager.getCurrentItem()));
                break;
            case R.id.more_selected:
                popupMenuHelper.showFor(findViewById(R.id.more_selected), pagerAdapter.getFileAt(viewPager.getCurrentItem()));
        }
        // Handled items still go on to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void deleteFile(FileInfo info) {
        fileController.showDeleteDialog(this, Collections.singletonList(info));
    }

    @Override
    public void onShowProperties(FileInfo info) {
        fileController.showFileProperties(info,"image",this);
    }

    @Override
    public void onShare(FileInfo info) {
        FileUtils.shareFile(this,info.path);
    }

    @Override
    public void onBookmark(FileInfo info) {
        bookMarkManager.addBookMark(info);
    }

    @Override
    public void onRemoveBookmark(FileInfo info) {
        bookMarkManager.removeBookMarks(Collections.singletonList(info));
    }

    @Override
    public boolean isBookmarked(FileInfo info) {
        // Looks up by path, so any FileInfo with the same path counts as bookmarked.
        return bookMarkManager.isBookMarked(info.getPath());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending hide, so hideActionBarTask does not run after the activity is
        // destroyed.
        cancelHide();
        // Empties the shared holder that onCreate read the list from, unless a rotation is
        // recreating the viewer, whose new instance reads the same list.
        if (!isChangingConfigurations()) FileListHolder.clear();
    }

    @Override
    public void showEmptyView() {

    }
}
