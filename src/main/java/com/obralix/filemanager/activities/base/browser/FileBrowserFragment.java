/*
 * Shows one storage location as a scrollable list or grid of files and handles the user's actions
 * on those files. A FileNavigator owns the browsing state: the history stack, the current type,
 * the loader and the loaded files. It calls back into this fragment through setTitle, showLoading,
 * refreshFiles, showFiles and showMessage, and the fragment redraws the adapter, path bar,
 * floating button and empty view to match. Touches and long presses start opening, navigation or
 * multi-selection, with a support ActionMode for multi-selection. FileMenuController and
 * FileActionHelper show menus and dialogs and call back through the on* methods. Reloads run
 * through refreshList, which optionally saves the scroll state and then asks the navigator to
 * reopen the current location after a short delay.
 */
package com.obralix.filemanager.activities.base.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.utils.Logger;
import com.utility.Prefs;
import com.utils.ToastUtils;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.activities.main.MainView;
import com.obralix.filemanager.activities.main.favorite.loader.FavoritePickLoader;
import com.obralix.filemanager.activities.main.home.view.HomeFragment;
import com.obralix.filemanager.activities.main.intro.IntroductionView;
import com.obralix.filemanager.activities.search.SearchActivity;
import com.obralix.filemanager.activities.setting.SettingActivity;
import com.obralix.filemanager.adapter.FileListAdapter;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.controller.FileActionHelper;
import com.obralix.filemanager.controller.FileMenuController;
import com.obralix.filemanager.controller.storage.StorageUriHelper;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.filemanager.BaseApplication;
import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.filemanager.listeners.ItemLongClickListener;
import com.obralix.filemanager.pathposition.PathPosition;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.services.FileActionProgressReceiver;
import com.obralix.filemanager.storage.BookMarkManager;
import com.obralix.filemanager.util.FileShareUtils;
import com.obralix.filemanager.util.FileShortcutUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the navigator's view, the main activity's active-fragment callback and the click and
 * long-click listener for adapter items, so most of its public methods are driven by those
 * collaborators rather than called directly.
 */
public class FileBrowserFragment extends Fragment implements NavigationListener,
        FileListView, MainView, ItemLongClickListener, ItemClickListener {

    /**
     * Holds the rows currently displayed; navigation callbacks replace or extend its items, and it
     * also tracks which items are selected.
     */
    FileListAdapter adapter;
    MainActivity mainActivity;

    /**
     * Survives view recreation: onCreateView only builds a new navigator when this is still null,
     * so the history stack and current location outlive a destroyed view.
     */
    FileNavigator navigation;
    /**
     * Draws the path bar for the navigator's current location; setTitle refreshes it and
     * updateEmptyState shows or hides it.
     */
    PathBarController layoutHelper;
    //Progress loading and Empty message
    ProgressBar loadingBar;
    /**
     * Shown instead of the list when showMessage reports an empty or failed location.
     */
    LinearLayout emptyView;
    TextView emptyTitleView;
    /**
     * Holds the banner that updateAdView fills in portrait orientation only.
     */
    ViewGroup emptyAdView;
    //FAB Button
    FloatingActionButton fabNew;
    //Swipe to refresh
    SwipeRefreshLayout refreshLayout;
    /**
     * Its layout manager is always a LinearLayoutManager or GridLayoutManager, because
     * GridLayoutManager extends LinearLayoutManager; the LinearLayoutManager casts used below rely
     * on this.
     */
    RecyclerView recyclerView;
    /**
     * Layout-manager state saved by refreshList(true) and reapplied by restoreScrollPosition; null
     * means the next layout keeps only the per-path position, if any.
     */
    Parcelable recyclerState;
    /**
     * Non-null only while multi-selection is active; onDestroyActionMode resets it so
     * startActionMode can open a new one.
     */
    ActionMode actionMode;
    /**
     * Location requested through openLocation before onCreateView created the navigator; onResume
     * opens it and clears it.
     */
    private FileInfo pendingInfo;
    private FileActionHelper fileOperator;
    private FileMenuController moreOptionsHelper;
    private IntroductionView introView;
    private BookMarkManager bookmarkManager;
    private FileDeleter trashManager;
    /**
     * Registered in onResume and unregistered in onPause, so progress updates for file actions are
     * received only while the fragment is in the foreground.
     */
    private FileActionProgressReceiver serviceHelper;

    // ActionMode to manage multi selection
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Builds the selection menu once when the action mode starts; the menu items are then
            // shown or hidden in onPrepareActionMode.
            Logger.d("");
            mode.getMenuInflater().inflate(R.menu.menu_select_item, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.d("");

            // Runs on each invalidate, so the selection menu, the drawer lock and the "n items"
            // title follow the current selection count.
            FileMenuController.updateSelectionMenu(navigation.getCurrentType(), menu, adapter);
            mainActivity.lockDrawerForBack();

            updateActionModeTitle();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each case returns true to mark the click handled; select and deselect invalidate the
            // mode so its menu and title are recalculated for the new count.
            switch (item.getItemId()) {
                case R.id.delete_selected: {
                    onDeleteFiles(adapter.getSelectedFiles());
                }
                return true;
                case R.id.deselect_all: {
                    adapter.clearSelection();
                    mode.invalidate();
                }
                return true;
                case R.id.select_all: {
                    adapter.selectAll();
                    mode.invalidate();
                }
                return true;
                case R.id.more_selected: {
                    // The popup is anchored to the toolbar view of the same menu item, looked up
                    // from the activity, and acts on all currently selected files.
                    moreOptionsHelper.showFor(
                            getActivity().findViewById(R.id.more_selected),
                            navigation.getCurrentType(),
                            adapter.getSelectedFiles()
                    );
                }
                return true;
                default:
                    return false;
            }
        }

        // Leave selection mode when the action mode is destroyed
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whether the mode ends from code through finish() or from the user's close
            // button, so cleanup of the adapter selection and the drawer lock happens in both
            // cases.
            adapter.exitSelectionMode();
            mainActivity.unlockDrawer();
            mainActivity.invalidateOptionsMenu();
            actionMode = null;
        }
    };

    //Open File with custom path
    @Override
    public FileBrowserFragment openLocation(FileInfo info) {
        // Delegates navigation when the view exists; otherwise it only stores the target, and
        // onResume replays it. Returns this so callers can chain.
        Logger.d("Title : " + info.getName());

        if (navigation != null) {
            // Any open selection belongs to the old location, so the action mode is finished after
            // navigating and the options menu is rebuilt for the new type.
            navigation.navigateTo(info, true);
            if (actionMode != null)
                actionMode.finish();
            mainActivity.invalidateOptionsMenu();
        } else {
            pendingInfo = info;
        }
        return this;
    }

    @Override
    public void setTitle(String title) {
        // Called by the navigator after a location change; it also rebinds the scroll listener,
        // the floating button and the adapter's hasFiles flag for the new type.
        if (mainActivity.getSupportActionBar() != null)
            mainActivity.getSupportActionBar().setTitle(title);

        layoutHelper.refresh();

        // one scroll listener for the location on screen
        recyclerView.clearOnScrollListeners();
        // Only "folder" and "favorite" listings get the floating button, which hides while
        // scrolling toward later items and returns when scrolling back; every other type keeps the
        // button gone and only pages on scroll.
        if (isListingFolder()) {
            fabNew.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    if (dy > 0) { //Draw direction up
                        if (fabNew.isShown())
                            fabNew.setVisibility(View.GONE);
                    } else if (dy < 0) { //Draw direction down
                        if (!fabNew.isShown())
                            fabNew.setVisibility(View.VISIBLE);
                    }

                    super.onScrolled(recyclerView, dx, dy);
                    handleScrollPaging(recyclerView, dy);
                }
            });
        } else {
            fabNew.setVisibility(View.GONE);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    handleScrollPaging(recyclerView, dy);
                }
            });
        }

        // Tells the adapter whether the list shows real files or group entries, as decided by
        // hasFiles.
        adapter.setHasFiles(hasFiles());
    }

    /**
     * Requests the next page once the last visible position reaches the end of the loaded items;
     * for example, with 50 items loaded and position 49 visible, 49 + 1 >= 50 triggers loadMore.
     * Nothing happens if there is no loader or it reports no more pages.
     */
    public void handleScrollPaging(RecyclerView recyclerView, int dy) {
        if (navigation.getLoader() != null && navigation.getLoader().canLoadMore()) {
            LinearLayoutManager manager;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
                manager = (GridLayoutManager) recyclerView.getLayoutManager();
            else
                manager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int itemCount = manager.getItemCount();
            int lastVisibleItem = manager.findLastVisibleItemPosition();
            if (lastVisibleItem + 1 >= itemCount)
                navigation.getLoader().loadMore();
        }
    }

    /**
     * True only for the "folder" and "favorite" types; setTitle uses it to decide whether the
     * floating button is offered.
     */
    private boolean isListingFolder() {
        String type = navigation.getCurrentType();
        return type.equals("folder") || type.equals("favorite");
    }

    @Override
    public boolean hasFiles() {
        // Returns false only when all three hold: the type is a media type, the current path is
        // "root", and the activity's group-media-view setting is on. In every other case the list
        // holds files.
        return !ViewUtils.isMediaType(navigation.getCurrentType())
                || !"root".equals(navigation.getCurrentFile().getPath())
                || !ViewUtils.isGroupMediaView(mainActivity);
    }

    @Override
    public boolean isSelectionMode() {
        // Safe to call before onCreateView, since a null adapter simply means no selection.
        return adapter != null && adapter.isSelectionMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here rather than in onCreateView, so the helper and any pending operation it
        // holds survive view recreation.
        fileOperator = new FileActionHelper(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout manager so the grid column count and scroll restoration match the
        // new orientation.
        super.onConfigurationChanged(newConfig);
        Logger.d("ViewUtils Orientation : " + (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape"));
        setupLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_base_file, container, false);
        // The fragment assumes its host is MainActivity; a different host would fail on this cast.
        mainActivity = (MainActivity) getActivity();
        serviceHelper = new FileActionProgressReceiver(mainActivity);
        // Kept when already present so that back navigation still works after the view is
        // recreated.
        if (navigation == null)
            navigation = new FileNavigator(mainActivity, this);
        layoutHelper = new PathBarController(mainActivity, this, layout, navigation);
        bookmarkManager = BaseApplication.getInstance().getManager();
        trashManager = new FileDeleter(getActivity());

        recyclerView = layout.findViewById(R.id.list_item);
        loadingBar = layout.findViewById(R.id.loading_bar);
        emptyView = layout.findViewById(R.id.empty_view);
        emptyTitleView = layout.findViewById(R.id.empty_title_view);
        emptyAdView = layout.findViewById(R.id.empty_ad_view);
        fabNew = layout.findViewById(R.id.button_new);
        moreOptionsHelper = new FileMenuController(getActivity(), this);

        // In a favorites listing the button opens a favorite picker after leaving selection mode;
        // everywhere else it opens the create dialog for the current folder.
        fabNew.setOnClickListener(v -> {
            if (navigation.getCurrentType().equals("favorite")) {
                leaveSelectionMode();
                mainActivity.openFileInfo(FavoritePickLoader.create(mainActivity));
                return;
            }
            CreateFileDialog.showCreateDialog(mainActivity,
                    navigation.getCurrentFile(), fileOperator);
        });

        final boolean isGrid = ViewUtils.isGridView(getActivity());
        final String currentType = navigation.getCurrentType();
        // The adapter is built over the navigator's file list with the current grid flag and type;
        // hasFiles starts as true until setTitle computes the real value.
        adapter = new FileListAdapter(getActivity(), navigation.getFiles(), this, this).setGridMode(isGrid)
                .setType(currentType).setHasFiles(true);

        // A list layout for list mode; in grid mode, a grid whose column count depends on the
        // current type.
        recyclerView.setLayoutManager(!isGrid ? new LinearLayoutManager(getActivity()) :
                new GridLayoutManager(getActivity(), ViewUtils.getColumnCount(getActivity(), currentType)));

        recyclerView.setAdapter(adapter);

        refreshLayout = layout.findViewById(R.id.refresh_list);
        // A manual pull clears the loader cache and reloads without keeping the scroll position.
        refreshLayout.setOnRefreshListener(this::reloadData);

        return layout;
    }

    /**
     * Drops cached results so the delayed reopen reads the location again, then refreshes without
     * saving the scroll state.
     */
    private void reloadData() {
        if (navigation.getLoader() != null)
            navigation.getLoader().clearCache();
        refreshList(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shows or hides menu entries based on the current location, type and adapter state each
        // time the menu is invalidated.
        FileMenuController
                .updateViewMenu(mainActivity, navigation.getCurrentFile(),
                        navigation.getCurrentType(), menu, adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an activity or a loader no action can run, so the item is passed on unhandled.
        if (getActivity() == null || navigation.getLoader() == null) return super.onOptionsItemSelected(item);

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_search:
                // Search receives the current path and type, the loader's "allfile" list and the
                // files currently shown.
                SearchActivity.start(mainActivity, navigation.getCurrentFile().getPath(),
                        navigation.getCurrentType(), navigation.getLoader().getFiles("allfile"), navigation.getFiles(), true);
                break;
            case R.id.menu_view_grid:
                // The grid or list choice is saved as a preference first, because setupLayout
                // reads it back from ViewUtils.
                ViewUtils.setGridView(mainActivity, true);
                setupLayout();
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_view_list:
                ViewUtils.setGridView(mainActivity, false);
                setupLayout();
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.menu_media_view_all:
                // Changing how media is grouped resets the adapter from the navigator's files and
                // invalidates the menu so the other option appears.
                ViewUtils.setGroupMediaView(mainActivity, true);
                adapter.setItems(navigation.getFiles());
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.menu_media_view_group:
                ViewUtils.setGroupMediaView(mainActivity, false);
                adapter.setItems(navigation.getFiles());
                getActivity().invalidateOptionsMenu();
                break;

            case R.id.menu_empty_trash:
                // The trash helper supplies the list of trashed files that the empty-trash dialog
                // acts on.
                fileOperator.showEmptyRecycleBinDialog(mainActivity, trashManager.getTrashedFiles());
                break;

            case R.id.more_selected:
                moreOptionsHelper.showFor(getActivity().findViewById(R.id.more_selected), navigation.getCurrentType(), adapter.getSelectedFiles());
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //Resume fragment lifecycle

    @Override
    public void onResume() {
        super.onResume();
        // A location requested while the view did not exist takes priority; otherwise the current
        // location is reloaded while keeping the scroll position.
        if (pendingInfo != null) {
            openLocation(pendingInfo);
            pendingInfo = null;
        } else {
            refreshList(true);
        }

        // Only the resumed fragment is registered as the activity's callback; onPause clears it.
        mainActivity.setActiveFragmentCallback(this);
        try {
            serviceHelper.register();
            // The refresh receiver is protected by a permission string so only holders of that
            // permission can trigger refreshes; registration failures are logged rather than
            // crashing the resume.
            mainActivity.registerReceiver(refreshReceiver, new IntentFilter("REFRESH_DATA_FRAGMENT"),
                    "com.obralix.filemanagerpro.v2.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any open options popup and stops progress updates while the fragment is not
        // visible.
        mainActivity.clearActiveFragmentCallback();
        try {
            moreOptionsHelper.dismiss();
            serviceHelper.unregister();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // The receiver registered in onResume is removed here; any exception, such as it not
            // being registered, is printed and ignored.
            mainActivity.unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    //MARK - Click listener
    @Override
    public void onItemClick(View view, int position) {
        // Taps on an item's overflow button open the menu for that one file; taps anywhere else
        // open it.
        FileInfo fileInfo = adapter.getItem(position);

        if (view.getId() == R.id.item_more_option) {
            moreOptionsHelper.showFor(view, navigation.getCurrentType(), Collections.singletonList(fileInfo));
        } else {
            // The list position is recorded before any navigation so returning to this location
            // can scroll back to the tapped item.
            saveLastPosition(view, fileInfo);
            // The app-unlocked flag is set before opening anything, which may leave the app.
            Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
            if (fileInfo.isDirectory) {
                // A directory opened from favorites becomes a plain "folder" listing; inside the
                // recycle bin its properties are shown instead; any other directory keeps the
                // current type.
                if (navigation.getCurrentType().equals("favorite"))
                    fileInfo.setType("folder");
                else {
                    if ("recycler_bin".equals(navigation.getCurrentType())) {
                        fileOperator.showRecycleBinProperties(fileInfo, mainActivity);
                        return;
                    }
                    fileInfo.setType(navigation.getCurrentType());
                }
                openLocation(fileInfo);
            } else {
                // Files in the recycle bin only show properties; archives go through openFile to
                // the extract dialog; any other file opens with the adapter's whole list, so the
                // viewer can move between neighbors.
                if ("recycler_bin".equals(navigation.getCurrentType())) {
                    fileOperator.showRecycleBinProperties(fileInfo, mainActivity);
                    return;
                }

                if (FileUtils.isArchive(fileInfo.getPath()))
                    openFile(fileInfo);
                else
                    FileUtils.openFileInList(getActivity(), navigation.getCurrentType(), adapter.getFiles(), position, false);
            }
        }
    }

    /**
     * Stores the adapter index and the tapped view's top offset on the current history entry, as
     * well as in a PathPosition that also records the orientation and the grid flag (1 for grid, 0
     * for list). restoreScrollPosition applies it only when both still match.
     */
    private void saveLastPosition(View view, FileInfo fileInfo) {
        Stack<FileInfo> stackPath = navigation.getHistory();
        stackPath.lastElement().currentPosition = adapter.indexOf(fileInfo);
        stackPath.lastElement().offsetPosition = view.getTop();

        PathPosition pathPosition = new PathPosition(stackPath.lastElement().getPath());
        pathPosition.setPosition(adapter.indexOf(fileInfo));
        Logger.d("save last position to stackPath : " + adapter.indexOf(fileInfo));
        pathPosition.setOffset(view.getTop());
        pathPosition.setOrientation(ViewUtils.getOrientation(getActivity()));
        pathPosition.setGridMode(ViewUtils.isGridView(getActivity()) ? 1 : 0);

        stackPath.lastElement().setPositionData(pathPosition);
    }

    /**
     * Archive names open the extract dialog; anything else opens from the navigator's file list at
     * the file's index there.
     */
    private void openFile(FileInfo fileInfo) {
        if (FileUtils.isArchive(fileInfo.getName())) {
            fileOperator.showExtractDialog(getActivity(), fileInfo.getPath());
        } else {
            List<FileInfo> files = navigation.getFiles();
            FileUtils.openFileInList(mainActivity, navigation.getCurrentType(), files, files.indexOf(fileInfo), false);
        }
    }


    @Override
    public void onLongClick(View view, int position) {
        // The item's selection is toggled first, so the count reflects this press.
        FileInfo fileInfo = adapter.getItem(position);
        fileInfo.isSelectItem = !fileInfo.isSelectItem;
        // Send selection to controller if till we are not in action mode
        int checkedItemCount = adapter.getSelectedCount();
        Logger.d("");
        // The first selected item starts the action mode and turns on the adapter's selection
        // mode, or redraws the row if selection mode is already on; other presses only redraw the
        // pressed row.
        if (checkedItemCount == 1) {
            if (actionMode == null) {
                startActionMode();
                if (adapter.isSelectionMode())
                    adapter.notifyItemChanged(position);
                else
                    adapter.setSelectionMode(true);
            } else {
                adapter.notifyItemChanged(position);
            }
        } else {
            adapter.notifyItemChanged(position);
        }

        // Invalidating makes onPrepareActionMode recompute the menu and the count title.
        actionMode.invalidate();
    }

    private void updateActionModeTitle() {
        // For example, 0 selected shows the "select" label, 1 gives "1 " plus the singular label,
        // and 3 gives "3 " plus the plural label.
        if (actionMode == null || adapter == null) return;

        int checkedItemCount = adapter.getSelectedCount();
        if (checkedItemCount < 1) {
            actionMode.setTitle(R.string.lbl_select);
        } else {
            if (checkedItemCount == 1)
                actionMode.setTitle(checkedItemCount + " " + getString(R.string.lbl_item));
            else
                actionMode.setTitle(checkedItemCount + " " + getString(R.string.lbl_items));
        }
    }

    @Override
    public void showLoading() {
        // The list is made invisible rather than gone, so its size is kept while the progress bar
        // shows.
        recyclerView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the layout manager from the current grid setting and type, then reattaches the
     * adapter so item views are recreated for the new layout.
     */
    private void setupLayout() {
        if (getActivity() == null) return;

        final boolean isGrid = ViewUtils.isGridView(getActivity());
        String currentType = navigation.getCurrentType();

        recyclerView.setLayoutManager(!isGrid ? new LinearLayoutManager(getActivity()) :
                new GridLayoutManager(getActivity(), ViewUtils.getColumnCount(getActivity(), currentType)));

        adapter.setGridMode(isGrid);
        recyclerView.setAdapter(adapter);

        //Post a runnable to check true empty view
        recyclerView.post(this::updateEmptyState);

        // Scroll restoration runs after the new layout manager is set, because it scrolls that
        // manager.
        restoreScrollPosition();
        updateAdView();
    }

    /**
     * The saved per-path position is applied only if the grid setting and orientation both match
     * the time it was saved; otherwise it is discarded. A state saved by refreshList is then
     * restored on top of it.
     */
    void restoreScrollPosition() {
        Logger.d("");
        Stack<FileInfo> stackPath = navigation.getHistory();
        if (!stackPath.empty()) {
            PathPosition pathPosition = stackPath.lastElement().getPositionData();
            if (pathPosition != null && (ViewUtils.isGridView(getActivity()) ==
                    (pathPosition.getGridMode() == 1))
                    && ViewUtils.getOrientation(getActivity()) == pathPosition.getOrientation()) {

                Logger.d("update RecyclerView position : " + pathPosition.getPosition());
                ((LinearLayoutManager) recyclerView.getLayoutManager()).
                        scrollToPositionWithOffset(pathPosition.getPosition(), pathPosition.getOffset());

            } else {
                stackPath.lastElement().setPositionData(null);
            }

            if (recyclerState != null) {
                Logger.d("restore RecyclerViewState");
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
            }
        }
    }

    /**
     * Keeps the path bar visible while the loader has more pages. With everything loaded, it hides
     * the bar when the list is empty or the last item fits completely on screen, and shows it
     * otherwise. With no loader or file list the bar is hidden.
     */
    private void updateEmptyState() {
        if (navigation.getLoader() != null && navigation.getFiles() != null) {
            if (navigation.getLoader().hasMore) {
                layoutHelper.show();
                return;
            }

            if (navigation.getFiles().isEmpty() || isLastItemVisible()) {
                layoutHelper.hide();
            } else {
                layoutHelper.show();
            }
            return;
        }
        layoutHelper.hide();
    }

    private boolean isLastItemVisible() {
        // For example, with 20 files the list counts as fully shown only when position 19 is
        // completely visible; a partly cut-off last row gives false.
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
        return position == (navigation.getFiles().size() - 1);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called when a location has loaded: ends any pull-to-refresh spinner, shows the list,
     * rebuilds the layout and restores scroll, then swaps in the new items and type.
     */
    @Override
    public void refreshFiles(List<FileInfo> fileInfos) {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        showList();
        setupLayout();
        adapter.setItems(fileInfos, navigation.getCurrentType());
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void showFiles(List<FileInfo> items) {
        Logger.d("showMoreDataLoadedView");
        adapter.addItems(items);
    }

    /**
     * Clears the adapter and shows the given text in the empty view, together with the portrait
     * banner.
     */
    @Override
    public void showMessage(String message) {
        Logger.d("");

        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);

        updateEmptyState();

        adapter.setItems(new ArrayList<>());
        recyclerView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        emptyTitleView.setText(message);
        updateAdView();
        mainActivity.invalidateOptionsMenu();
    }

    private void updateAdView() {
        // Without an activity there is no orientation to read, so the banner is hidden.
        if ((getActivity() != null) && (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            emptyAdView.setVisibility(View.VISIBLE);
            AdManager.showBanner(emptyAdView, AdManager.emptyScreenBanner);
        } else {
            emptyAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when there was a selection to leave, so canGoBack can use the back press for
     * that alone.
     */
    private boolean leaveSelectionMode() {
        if (adapter != null && adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);

            // Finishing the action mode also clears the adapter and unlocks the drawer through
            // onDestroyActionMode; without one, only the menu is refreshed.
            if (actionMode != null)
                finishActionMode();
            else
                mainActivity.invalidateOptionsMenu();
            return true;
        }
        return false;
    }

    @Override
    public void reload() {
        // Marks the adapter as loading before the cache is cleared and the location reopened.
        adapter.setLoadingState(true);
        reloadData();
    }

    @Override
    public boolean canGoBack() {
        // Back first leaves multi-selection; only when there is none does it move up the
        // navigator's history, and it returns whether that move happened.
        if (leaveSelectionMode()) {
            return true;
        }

        boolean success = navigation.goBack();
        if (success) {
            mainActivity.invalidateOptionsMenu();
        }
        return success;
    }

    @Override
    public void goHome() {
        // Any open selection is closed before this fragment is replaced by the home screen.
        finishActionMode();
        mainActivity.replaceFragment(new HomeFragment(), false, " FG_HOME");
    }

    /**
     * Returns false without doing anything when an action mode is already active, so repeated
     * calls never stack modes.
     */
    private boolean startActionMode() {
        if (actionMode == null) {
            actionMode = mainActivity.startSupportActionMode(actionModeCallback);
            return true;
        }
        return false;
    }

    private void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public void onSort(View view) {
        ViewUtils.showSortDialog(mainActivity, this);
    }

    //FileMenuController Operator interface
    @Override
    public void onDeleteFiles(List<FileInfo> infos) {
        // Always passes the current type, so deleteItems takes its recycle-bin dialog branch from
        // this path.
        Logger.d("onDeleteItems : " + infos.size());
        deleteItems(infos, navigation.getCurrentType());
    }

    @Override
    public void onRename(FileInfo fileInfo) {
        // A null file is ignored; otherwise the rename dialog gets the file's path.
        if (fileInfo == null) return;
        fileOperator.showRenameDialog(getActivity(), fileInfo.getPath());
    }

    @Override
    public void onOpenWith(FileInfo fileInfo) {
        FileUtils.openFileWithApp(new File(fileInfo.getPath()), mainActivity, true);
    }

    // Collects the files of every group shown in the list, sorted by the current sort setting
    private List<FileInfo> collectGroupFiles(BaseFileLoader loader) {
        if (loader == null) {
            return new ArrayList<>();
        }
        List<FileInfo> result = new ArrayList<>();
        for (FileInfo info : adapter.getFiles()) {
            List<FileInfo> files = loader.getFiles(info.getPath());
            String sortType = ViewUtils.getSortType(getActivity());
            boolean ascending = ViewUtils.isAscending(getActivity());
            FileUtils.sortFiles(sortType, getActivity(), files, ascending);
            result.addAll(files);
        }
        return result;
    }

    @Override
    public void onOpen(View view, FileInfo fileInfo) {
        // Items with a path open like tapped items, saving the position first when there is
        // history; a directory inherits the current type, or becomes "folder" from favorites.
        String path = fileInfo.getPath();
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (!navigation.getHistory().empty()) {
                saveLastPosition(view, fileInfo);
                if (file.isDirectory()) {
                    fileInfo.setType(navigation.getCurrentType().equals("favorite") ? "folder" : navigation.getCurrentType());
                    openLocation(fileInfo);
                } else {
                    openFile(fileInfo);
                }
            } else {
                openFile(fileInfo);
            }
            return;
        }
        // Items without a path are handled only for media types: the viewer opens at index 0 of
        // all grouped files at a grouped root, or of the adapter's files otherwise.
        if (ViewUtils.isMediaType(navigation.getCurrentType())) {
            List<FileInfo> files = "root".equals(navigation.getCurrentFile().getPath()) && ViewUtils.isGroupMediaView(getActivity())
                    ? collectGroupFiles(navigation.getLoader()) : adapter.getFiles();
            FileUtils.openFileInList(mainActivity, navigation.getCurrentType(), files, 0, false);
        }
    }

    @Override
    public void onOpenContainer(FileInfo fileInfo) {
        try {
            // The parent is opened as a plain "folder" location; if there is no parent,
            // getParentFile returns null and the resulting exception is logged and ignored.
            File parent = new File(fileInfo.getPath()).getParentFile();
            FileInfo parentInfo = new FileInfo();
            parentInfo.setName(parent.getName());
            parentInfo.setPath(parent.getAbsolutePath());
            parentInfo.isDirectory = true;
            parentInfo.setType("folder");
            openLocation(parentInfo);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onShowProperties(FileInfo fileInfo) {
        // Recycle-bin entries use their own properties dialog; other files use the general one
        // with the current type.
        if ("recycler_bin".equals(navigation.getCurrentType())) {
            fileOperator.showRecycleBinProperties(fileInfo, mainActivity);
            return;
        }

        fileOperator.showFileProperties(fileInfo, navigation.getCurrentType(), mainActivity);
    }

    @Override
    public void onCopyToClipboard(List<FileInfo> infos) {
        if (adapter == null) return;
        ArrayList<String> paths = adapter.getSelectedPaths();
        if (adapter.getSelectedPaths().isEmpty()) {
            paths.add(infos.get(0).getPath());
        }

        // The activity is told about a back-state change before the files go to the clipboard, and
        // the list is then reloaded keeping its scroll position.
        mainActivity.onBackStateChanged(false);
        FileShareUtils.setClipboard(getActivity(), infos, null);
        refreshList(true);
    }

    @Override
    public void onPaste(List<FileInfo> infos) {
        // Pastes every clipboard entry into the current folder with the current type and then
        // empties the clipboard; the list passed in is not used.
        copyItemsTo(FileShareUtils.getClipboardFiles(getActivity()),
                navigation.getCurrentFile().getPath(), navigation.getCurrentType());
        FileShareUtils.clearClipboard(mainActivity);
    }

    @Override
    public void onMoveFiles(List<FileInfo> infos) {
        // The same dialog serves moving and copying; the boolean flag selects moving.
        fileOperator.showCopyMoveDialog(getActivity(), infos, true, navigation.getCurrentType());
    }

    @Override
    public void onCopyFiles(List<FileInfo> infos) {
        fileOperator.showCopyMoveDialog(getActivity(), infos, false, navigation.getCurrentType());
    }

    @Override
    public void onShareFiles(List<FileInfo> infos) {
        // Shares the paths of the given files when there are any, then reloads the list keeping
        // its scroll position.
        ArrayList<String> filePaths = new ArrayList<>();
        for (FileInfo info : infos) {
            filePaths.add(info.getPath());
        }
        if (!filePaths.isEmpty()) {
            FileUtils.shareFilePaths(getActivity(), filePaths);
        }
        refreshList(true);
    }

    @Override
    public void onExtract(FileInfo info) {
        fileOperator.showExtractDialog(getActivity(), info.getPath());
    }

    @Override
    public void onCompress(List<FileInfo> infos) {
        // The archive is named after the first file and created in the current folder; a null list
        // is ignored.
        if (infos == null) return;
        fileOperator.showZipDialog(getActivity(), infos, infos.get(0).getName(), navigation.getCurrentFile().getPath());
    }

    @Override
    public void onOpenSettings() {
        // The unlocked flag is set before starting the settings screen, as when opening files.
        Prefs.put(mainActivity, "KEY_APP_IS_UNLOCKED", true);
        mainActivity.startActivity(new Intent(mainActivity, SettingActivity.class));
    }

    @Override
    public void onSelectItem(FileInfo info) {
        if (adapter != null) {
            // Selects the item when it is in the adapter and otherwise only refreshes the
            // adapter's selection, then makes sure an action mode is showing the count.
            if (adapter.indexOf(info) != -1) {
                int position = adapter.indexOf(info);
                adapter.selectPosition(position);
            } else {
                adapter.updateSelection();
            }
        }
        mainActivity.invalidateOptionsMenu();
        startActionMode();
        updateActionModeTitle();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onSetWallpaper(FileInfo info) {
        // Setting the wallpaper runs on the thread pool while the progress bar is visible; when it
        // finishes, selection is reset and a success or failure toast is shown on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return FileActionHelper.setAsWallpaper(mainActivity, info);
            }

            @Override
            protected void onPreExecute() {
                loadingBar.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                resetSelectionMode();
                loadingBar.setVisibility(View.GONE);
                if (success) {
                    ToastUtils.show(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_successfully));
                } else {
                    ToastUtils.show(mainActivity, mainActivity.getString(R.string.lbl_set_wallpaper_failed));
                }
                super.onPostExecute(success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSetRingtone(FileInfo info) {
        // Selection is reset only when the ringtone can be set; otherwise nothing happens.
        if (FileShortcutUtils.canSetRingtone(mainActivity, info.getPath())) {
            FileShortcutUtils.setAsRingtone(mainActivity, info.getPath(), fileOperator);
            resetSelectionMode();
        }
    }

    @Override
    public void onUnselectAll() {
        // Invalidating the mode updates its menu and title for the empty selection.
        adapter.clearSelection();
        actionMode.invalidate();
    }

    /**
     * Unlike leaveSelectionMode this runs in any state and always refreshes the menu.
     */
    public void resetSelectionMode() {
        adapter.exitSelectionMode();
        finishActionMode();
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public void onBookmark(FileInfo info) {
        bookmarkManager.addBookMark(info);
    }

    @Override
    public void onRemoveBookmarks(List<FileInfo> infos) {
        bookmarkManager.removeBookMarks(infos);
        // Only a favorites listing shows bookmarks, so only that view is reloaded; the toast is
        // shown in every case.
        if (navigation.getCurrentType().equalsIgnoreCase("favorite")) {
            refreshList(true);
        }
        ToastUtils.show(getActivity(), getString(R.string.msg_remove_favorite_success));
    }

    @Override
    public boolean isBookmarked(FileInfo info) {
        return bookmarkManager.isBookMarked(info.getPath());
    }

    @Override
    public void onRestore(List<FileInfo> infos) {
        // Restored files leave the trash, so the list is reloaded keeping its scroll position.
        trashManager.restoreFiles(infos);
        refreshList(true);
    }

    @Override
    public void onSelectAll() {
        // Selects every item and makes sure an action mode shows the new count.
        adapter.selectAll();
        startActionMode();
        updateActionModeTitle();
    }

    @Override
    public void showEmptyView() {
        onRequestPermission();
    }

    @Override
    public void onRequestPermission() {
        // From Lollipop on, a stored non-empty tree URI means storage access was already granted,
        // so any pending operation runs; without one the introduction is shown, which ends by
        // asking for a folder. Older versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Prefs.getString(getActivity(), "TREE_URI", "").isEmpty()) {
                if (fileOperator != null) fileOperator.executePendingOperation(getActivity());
            } else {
                showIntroduction();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("jdoe", "onActivityResult");
        // The unlocked flag is set for every result, whatever the request code.
        Prefs.put(getActivity(), "KEY_APP_IS_UNLOCKED", true);
        // A successful 1008 result reloads the list without keeping the scroll position.
        if (requestCode == 1008 && resultCode == Activity.RESULT_OK) {
            refreshList(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Accepts the picked tree only if it is an SD card root the app can access. The read
            // and write grant is then made persistable so it lasts across restarts, the URI is
            // stored as TREE_URI for onRequestPermission, and the pending operation runs. Any
            // other tree only produces a toast.
            if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
                //The result data contains a URI for the document or directory that the user selected.
                Uri treeUri = data.getData();
                assert treeUri != null;
                Logger.i("Handle treeUri : " + treeUri.toString());

                if (StorageUriHelper.isSdcardUri(treeUri.toString()) && FileUtils.canAccessTreeUri(getActivity(), treeUri)) {

                    // Persist access permissions.
                    getActivity().grantUriPermission(getActivity().getPackageName(), treeUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Prefs.put(getActivity(), "TREE_URI", treeUri.toString());
                    if (fileOperator != null) fileOperator.executePendingOperation(getActivity());
                } else {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.txt_alert_choose_root_sdcard));
                }

                // Selection mode is turned off after either outcome of the folder picker.
                if (adapter != null)
                    adapter.setSelectionMode(false);
            }

            // The 1023 request only produces the ringtone-permission message, and only on
            // Marshmallow or later.
            if (requestCode == 1023 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ToastUtils.show(mainActivity, getString(R.string.msg_set_permission_ring_tone));
            }
        }
    }

    public void copyItemsTo(List<FileInfo> infos, String currentPath, String currentType) {
        // Hands the copy to the helper with the target path and type given by the caller.
        fileOperator.startCopyToTarget(getActivity(), infos, currentPath, currentType);
    }

    //MARK - Delete Method
    public void deleteItems(List<FileInfo> infos, String type) {
        // Dialogs need an activity, so the call does nothing while detached.
        if (getActivity() == null)
            return;

        // A non-null type selects the recycle-bin delete dialog; a null type selects the plain
        // delete dialog.
        if (type != null) {
            fileOperator.showRecycleBinDeleteDialog(getActivity(), infos, type);
        } else {
            fileOperator.showDeleteDialog(getActivity(), infos);
        }
    }

    private void showIntroduction() {
        // A view still attached from an earlier call is detached first so it is never added twice.
        if (introView != null && introView.getParent() != null) {
            ((ViewGroup) introView.getParent()).removeView(introView);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );

        //Create new Introduction view if doesn't init
        //Otherwise reset introduce slides
        if (introView == null) {
            introView = new IntroductionView(getActivity());
        } else {
            introView.reset();
        }
        getActivity().addContentView(introView, params);
        // When the introduction finishes it unblocks back, removes and drops the view, and opens
        // the system folder picker with request 1006, which onActivityResult handles; a failure to
        // start the picker is ignored.
        IntroductionView.IntroductionListener introductionListener = () -> {
            mainActivity.isBackBlocked = false;
            ((ViewGroup) introView.getParent()).removeView(introView);
            introView = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 1006);
                }
            } catch (Exception e) {
            }

        };

        introView.setIntroductionListener(introductionListener);
        // Back stays blocked while the introduction covers the screen, until its listener runs.
        mainActivity.isBackBlocked = true;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; refreshList uses it for the delayed reopen.
     */
    Handler handler = new Handler();

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i("Refresh Data after Action.");
            // An extraction result carries the output folder under FILE_EXTRACT and is opened
            // directly; any other broadcast clears the loader cache and reloads without keeping
            // the scroll position.
            if (intent != null && intent.getStringExtra("FILE_EXTRACT") != null) {
                String pathExtracted = intent.getStringExtra("FILE_EXTRACT");
                openPathFromIntent(pathExtracted);
            } else {
                if (navigation.getLoader() != null)
                    navigation.getLoader().clearCache();
                refreshList(false);
            }
        }
    };

    private void openPathFromIntent(String folderPath) {
        File dir = new File(folderPath);
        // Paths that no longer exist are ignored; otherwise the folder opens as a plain "folder"
        // location.
        if (!dir.exists()) return;

        FileInfo info = new FileInfo(dir.getAbsolutePath(), dir.getName());
        info.setType("folder");
        openLocation(info);
    }

    public void refreshList(boolean savePosition) {
        Logger.d("");
        // The state is captured before the reopen is scheduled, so restoreScrollPosition can bring
        // back the old scroll position; false clears any earlier saved state.
        if (savePosition)
            this.recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();//save state to restore (remember last scroll position)
        else
            recyclerState = null;

        // The reopen runs 200 ms later, after the selection, action mode and popup below have been
        // closed.
        handler.postDelayed(this::reopenCurrent, 200);

        if (adapter.isSelectionMode())
            adapter.exitSelectionMode();

        if (actionMode != null)
            actionMode.finish();

        if (moreOptionsHelper != null)
            moreOptionsHelper.dismiss();
    }

    private void reopenCurrent() {
        // Asks the navigator to load the current location again, which ends in the view callbacks
        // such as refreshFiles or showMessage.
        navigation.reopenCurrent();
    }
}
