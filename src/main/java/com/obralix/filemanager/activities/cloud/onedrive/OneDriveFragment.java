/*
 * Shows a OneDrive folder listing in a RecyclerView and passes user actions on its items to a
 * OneDriveManager controller. The controller calls back into onFolderLoaded with FileOneDrive
 * items. These are copied into the files list and turned into FileCloudInfo rows for a
 * CloudAdapter; adapter callbacks come back as FileInfo and are matched to the original items by
 * id through toOneDrive. Opening or sharing a file uses a local copy when one exists and otherwise
 * starts a download. A download with a follow-up action shows a dialog and registers a broadcast
 * receiver that runs the action when a done or cancel broadcast arrives. The current folder is the
 * top of the inherited folder stack, or "root", and onCreateView must run before any handler that
 * uses controller without a null check.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Logger;
import com.obralix.filemanager.activities.cloud.CloudDestinationDialog;
import com.obralix.filemanager.activities.cloud.adapter.CloudAdapter;
import com.obralix.filemanager.ads.admob.AdManager;
import com.obralix.filemanager.controller.cloud.OneDriveManager;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.onedrive.FileOneDrive;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OneDriveFragment extends CloudFragment implements ItemClickListener {
    private View rootView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout emptyView;
    TextView emptyTitleView;
    ViewGroup emptyAdView;
    private FloatingActionButton createFolderButton;
    /**
     * Created in initViews with this fragment as listener, so it stays null until onCreateView;
     * that is why the refresh, visibility, reload and activity-result paths check it first.
     */
    private OneDriveManager controller;

    /**
     * Latest folder listing from the controller; adapter rows are rebuilt from it and toOneDrive
     * searches it, so a row only maps back while its item is still in this list.
     */
    private List<FileOneDrive> files = new ArrayList<>();

    /**
     * Set to true on folder navigation, on becoming visible and on uploads into a folder other
     * than the open one; set to false when hidden.
     */
    private boolean needsReload = false;
    private AlertDialog downloadDialog;
    /**
     * Matches exactly the two broadcast actions that downloadReceiver handles.
     */
    private IntentFilter downloadIntentFilter;

    @Override
    String currentFolderId() {
        // The top of the stack is the open folder, so with an empty or null stack, as before the
        // first load, this yields "root", the same id openRoot loads.
        return folderStack != null && !folderStack.isEmpty() ? folderStack.lastElement().id
                : "root";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_cloud_one_drive, container, false);
        initViews();
        setupRootView(rootView);
        return rootView;
    }

    /**
     * Runs once per onCreateView, so each new view also creates a new controller and starts a
     * fresh refresh.
     */
    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cloud_one_drive);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_cloud_one_drive);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        emptyTitleView = (TextView) rootView.findViewById(R.id.empty_title_view);

        emptyAdView = (ViewGroup) rootView.findViewById(R.id.empty_ad_view);
        createFolderButton =
                (FloatingActionButton) rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFolder();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skip reloading while items are being selected
                if (controller != null && (adapter == null || !adapter.isSelectionMode())) {
                    controller.loadFolder(currentFolderId(), false);
                }
                // The spinner is turned off at once, whether or not a load was started, so it
                // never stays spinning when the reload is skipped during selection.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        downloadIntentFilter = new IntentFilter();
        downloadIntentFilter.addAction("CLOUD_FILE_DOWNLOAD_DONE");
        downloadIntentFilter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");

        // The fragment passes itself so controller results such as onFolderLoaded are delivered to
        // this class.
        controller = new OneDriveManager(getActivity(), null, this, callback);
        controller.refresh();
    }

    /**
     * Produces one row per item in files, in the same order, using the same conversion as
     * toCloudInfo. An item with a non-null folder facet becomes a directory. A date that fails to
     * parse leaves modifyTime unset, and a thumbnail failure is logged, but the row is still
     * added.
     */
    private List<FileInfo> buildFileInfoList() {
        List<FileInfo> items = new ArrayList<>();
        for (FileOneDrive file : files) {
            FileCloudInfo cloudInfo = new FileCloudInfo();
            cloudInfo.id = file.id;
            cloudInfo.isDirectory = file.folder != null;
            cloudInfo.setName(file.name);

            try {
                cloudInfo.modifyTime = FileUtils.parseDateTime(file.lastModifiedDateTime);
            } catch (Exception e) {
            }

            if (!cloudInfo.isDirectory) {
                try {
                    if (file.thumbnails != null && file.thumbnails.size() > 0) {
                        // Only files get a thumbnail, and only the first thumbnail set's large URL
                        // is used.
                        cloudInfo.thumbnailPath = file.thumbnails.get(0).getLarge().getUrl();
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }

            items.add(cloudInfo);
        }
        return items;
    }

    /**
     * Converts one item the same way buildFileInfoList does; openItem uses it to report the opened
     * folder as selected.
     */
    private FileCloudInfo toCloudInfo(FileOneDrive file) {
        FileCloudInfo cloudInfo = new FileCloudInfo();
        cloudInfo.id = file.id;
        cloudInfo.isDirectory = file.folder != null;
        cloudInfo.setName(file.name);

        try {
            cloudInfo.modifyTime = FileUtils.parseDateTime(file.lastModifiedDateTime);
        } catch (Exception e) {
        }

        if (!cloudInfo.isDirectory) {
            try {
                if (file.thumbnails != null && file.thumbnails.size() > 0) {
                    cloudInfo.thumbnailPath = file.thumbnails.get(0).getLarge().getUrl();
                }
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return cloudInfo;
    }

    /**
     * Linear search by id over the current listing; returns null when the id is not present, for
     * example after a reload dropped the item.
     */
    private FileOneDrive toOneDrive(FileCloudInfo cloudInfo) {
        for (FileOneDrive file : files) {
            if (file.id.equals(cloudInfo.id)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Does nothing while detached. Otherwise it builds a new adapter from the current files with
     * grid mode taken from isGridLayout(), so anything held by the previous adapter is dropped.
     */
    private void createAdapter() {
        if (getActivity() == null) return;
        recyclerView.setLayoutManager(isGridLayout() ? new GridLayoutManager(getContext(),
                ViewUtils.getColumnCount(getActivity(), "file"))
                : new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new CloudAdapter(getActivity(), buildFileInfoList(), this).setGridMode(
                isGridLayout()).setFilter(null).setSelectable(true);
        adapter.setItemListener(itemListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads grid mode from ViewUtils.isGridView rather than isGridLayout(). Setting the adapter
     * again makes the list rebind its rows under the new layout manager.
     */
    private void updateLayoutManager() {
        if (getContext() == null || adapter == null) {
            return;
        }
        boolean gridMode = ViewUtils.isGridView(getContext());
        recyclerView.setLayoutManager(
                !gridMode ? new LinearLayoutManager(getContext()) : new GridLayoutManager(
                        getContext(), ViewUtils.getColumnCount(getContext(), "file")));
        adapter.setGridMode(gridMode);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The first call creates the adapter, and later calls only swap its rows. An empty listing
     * hides the list with INVISIBLE, which keeps its layout space, and shows the empty view with a
     * banner.
     */
    private void refreshList() {
        if (adapter == null) {
            createAdapter();
        } else {
            adapter.setItems(buildFileInfoList());
        }

        if (files.isEmpty()) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            AdManager.showEmptyScreenBanner(emptyAdView, AdManager.emptyScreenBanner);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }

        applyFabState(recyclerView, createFolderButton);
    }

    @Override
    void search(String text) {
        controller.search(currentFolderId(), text);
    }

    @Override
    void createFolder(String name) {
        controller.createFolder(currentFolderId(), name);
    }

    /**
     * The flag is not used; createAdapter reads the mode itself through isGridLayout().
     */
    @Override
    public void onLayoutChanged(boolean isGridMode) {
        createAdapter();
    }

    @Override
    public void onFolderLoaded(String id, String name, boolean completed, List<FileOneDrive> items) {
        // super runs before the null check, so the base class sees every callback, even one
        // without items. A null list leaves the current rows unchanged.
        super.onFolderLoaded(id, name, completed, items);
        if (items == null) return;
        Logger.logDebug("currentId : " + id);
        createFolderButton.setVisibility(View.VISIBLE);
        // The same list instance is cleared and refilled rather than replaced.
        files.clear();
        files.addAll(items);
        refreshList();
    }

    @Override
    public boolean isSelectionMode() {
        return super.isSelectionMode();
    }

    @Override
    protected void openFolder(FileCloudInfo folder) {
        needsReload = true;
        controller.loadFolder(folder.id, true);
    }

    @Override
    public void openRoot() {
        needsReload = true;
        controller.loadFolder("root", true);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Reloads the open folder each time the fragment becomes visible, once the controller
        // exists.
        this.needsReload = isVisible;
        if (isVisible && controller != null) {
            controller.loadFolder(currentFolderId(), false);
        }
    }

    @Override
    public void reload() {
        if (controller != null) {
            controller.refresh();
        }
    }

    @Override
    public void stopLoading() {
        controller.cancelLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 1008 reloads the open folder, whatever resultCode is.
        if (requestCode == 1008) {
            if (controller != null) {
                controller.loadFolder(currentFolderId(), false);
            }
        }
    }

    public void openItem(FileOneDrive item) {
        // The folder is reported as selected only when loadFolder returns true.
        if (controller.loadFolder(item.id, true)) {
            onItemSelected(toCloudInfo(item));
        }
    }

    public void handleItemClick(FileOneDrive item) {
        if (item == null) return;
        openFile(item);
    }

    /**
     * An empty action means a plain download; any other action also shows the blocking dialog. For
     * example, "open_when_done" on an uncached file starts the download and the dialog, while ""
     * on a cached file asks for confirmation first. No network means a toast and no download.
     */
    private void downloadFile(final FileOneDrive file, final String action) {
        if (!FileUtils.isNetworkAvailable(getActivity())) {
            FileUtils.showToast(getActivity(), getString(R.string.txt_network_not_found));
            return;
        }
        // A plain download (no follow-up action) of an already cached file asks first
        if (new File(controller.getLocalPath(file)).exists() && "".equals(action)) {
            FileUtils.showConfirmDialog(getActivity(), getString(
                    R.string.lbl_confirm_download_file_exist), getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            controller.download(file, action);
                        }
                    });
        } else {
            controller.download(file, action);
            if (!"".equals(action)) {
                showDownloadingDialog(file);
            }
        }
    }

    /**
     * Dismissing an existing dialog also unregisters the receiver, so registering again right
     * after keeps a single registration.
     */
    private void showDownloadingDialog(FileOneDrive file) {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            dismissDownloadDialog();
        }
        registerDownloadReceiver();
        downloadDialog =
                new AlertDialog.Builder(getActivity()).setMessage(R.string.message_downloading_file)
                        .setCancelable(false)
                        .setNegativeButton(R.string.button_background, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
    }

    /**
     * The receiver is unregistered only when a dialog is showing at that moment.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            unregisterDownloadReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts arriving while paused are missed, because the receiver is removed here.
        unregisterDownloadReceiver();
    }

    /**
     * Exceptions are swallowed, for example when the activity is gone. Unregistering a receiver
     * that is not registered throws IllegalArgumentException, which unregisterDownloadReceiver
     * relies on catching.
     */
    private void registerDownloadReceiver() {
        try {
            getActivity().registerReceiver(downloadReceiver, downloadIntentFilter);
        } catch (Exception ignore) {
        }
    }

    private void unregisterDownloadReceiver() {
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void handleUploadResult(Bundle data) {
        super.handleUploadResult(data);
        // Only OneDrive uploads, matching getServiceType, affect this listing.
        if (data.containsKey("CLOUD_FILE_UPLOAD")) {
            CloudFileUpload upload = (CloudFileUpload) data.getSerializable("CLOUD_FILE_UPLOAD");
            if (upload.type.equals("ONE_DRIVE")) {
                // Reload now if the upload went into the open folder, otherwise on next visit
                if (upload.item_id.equals(currentFolderId())) {
                    controller.loadFolder(currentFolderId(), false);
                } else {
                    needsReload = true;
                }
            }
        }
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        if (adapter != null) {
            adapter.setItems(buildFileInfoList());
        }
    }

    /**
     * Nothing happens if the downloaded file is missing or the action is neither of the two
     * handled values.
     */
    private void onDownloadDone(CloudFileDownload download) {
        File file = new File(download.local_path);
        if (!file.exists()) {
            return;
        }
        switch (download.action_when_done) {
            case "open_when_done":
                openLocalFile(download.file_id, file);
                break;

            case "share_when_done":
                // Sharing goes through FileUtils.showFile, the same call shareFile uses for a
                // cached copy.
                FileUtils.showFile(getActivity(), download.local_path);
                break;
        }
    }

    // Receives the result of a download started with a follow-up action
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            // Any open action mode is ended on every received broadcast, before the action is
            // handled.
            if (actionMode != null) {
                actionMode.finish();
            }
            switch (intent.getAction()) {
                case "CLOUD_FILE_DOWNLOAD_DONE":
                    CloudFileDownload download =
                            (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
                    onDownloadDone(download);
                    dismissDownloadDialog();
                    break;

                case "CLOUD_FILE_DOWNLOAD_CANCEL":
                    dismissDownloadDialog();
                    break;
            }
        }
    };

    @Override
    String getServiceType() {
        return "ONE_DRIVE";
    }

    /**
     * The download-folder copy is looked up by the item's name, while the cached copy comes from
     * controller.getLocalPath. Either copy is opened under the item's id.
     */
    private void openFile(FileOneDrive file) {
        File localFile = new File(controller.getLocalPath(file));
        File downloadFile = new File(AppSettings.getCloudDownloadPath(getActivity()), file.name);
        // Prefer a copy in the download folder, then the cached copy, else download it
        if (downloadFile.exists()) {
            openLocalFile(file.id, downloadFile);
        } else if (localFile.exists()) {
            openLocalFile(file.id, localFile);
        } else {
            downloadFile(file, "open_when_done");
        }
    }

    /**
     * Only the cached copy is checked here, not the download folder that openFile also looks in.
     */
    private void shareFile(FileOneDrive file) {
        File localFile = new File(controller.getLocalPath(file));
        if (localFile.exists()) {
            FileUtils.showFile(getActivity(), localFile.getPath());
        } else {
            downloadFile(file, "share_when_done");
        }
    }

    @Override
    public void onItemOpen(FileInfo item) {
        if (item.isDirectory) {
            openItem(toOneDrive((FileCloudInfo) item));
        } else {
            handleItemClick(toOneDrive((FileCloudInfo) item));
        }
    }

    @Override
    public void onItemSelected(FileInfo item) {
        super.onItemSelected(item);
    }

    @Override
    public void renameItem(FileInfo item, String name) {
        controller.rename(((FileCloudInfo) item).id, name);
    }

    /**
     * Items no longer in the listing are skipped. The rest are all downloaded, with one
     * confirmation when any name already exists in downloads. For example, two existing names give
     * "2" followed by the many-files text, and one gives "1" followed by the single-file text.
     */
    @Override
    public void downloadItems(List<FileInfo> items) {
        final List<FileOneDrive> downloadList = new ArrayList<>();
        int exist = 0;
        for (FileInfo item : items) {
            FileOneDrive download = toOneDrive((FileCloudInfo) item);
            if (download == null) {
                continue;
            }
            downloadList.add(download);
            if (isDownloadExists(download.name)) {
                exist++;
            }
        }

        if (exist > 0) {
            String message = exist + (exist == 1 ? getString(R.string
                    .lbl_confirm_download_1_file_exist)
                    : getString(R.string.lbl_confirm_download_n_files_exist));
            FileUtils.showConfirmDialog(getActivity(), message, getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            controller.downloadAll(downloadList);
                        }
                    });
        } else {
            controller.downloadAll(downloadList);
        }
    }

    @Override
    public void onItemLongClick(FileInfo item) {
        super.onItemLongClick(item);
    }

    @Override
    public void pasteItems(FileInfo toFolder, List<String> fileNames) {
        controller.paste(((FileCloudInfo) toFolder).id, fileNames);
    }

    @Override
    public void showCopyDestinationDialog(List<FileInfo> items) {
        // Returns silently when the controller is not ready. The dialog gets OneDrive as both
        // source and destination and reports back to this fragment with request code 1011.
        if (!controller.isReady()) return;

        CloudDestinationDialog dialog = CloudDestinationDialog.newInstance("ONE_DRIVE",
                "ONE_DRIVE", items, controller);

        dialog.setTargetFragment(this, 1011);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItems(List<FileInfo> items, FileInfo toFolder) {
        super.copyItems(items, toFolder);
        String toId = ((FileCloudInfo) toFolder).id;
        List<FileOneDrive> copies = new ArrayList<>();
        for (FileInfo item : items) {
            copies.add(toOneDrive((FileCloudInfo) item));
        }
        controller.copy(toId, copies);
    }

    @Override
    public void showMoveDestinationDialog(List<FileInfo> items) {
        if (!controller.isReady()) return;

        CloudDestinationDialog dialog = CloudDestinationDialog.newInstance("ONE_DRIVE",
                "ONE_DRIVE", items, controller);

        // Same dialog as for copy, but with request code 1012 so the result is told apart.
        dialog.setTargetFragment(this, 1012);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        super.moveItems(items, toFolder);
        String toId = ((FileCloudInfo) toFolder).id;
        List<String> moves = new ArrayList<>();
        for (FileInfo item : items) {
            moves.add(((FileCloudInfo) item).id);
        }
        controller.move(toId, moves);
    }

    @Override
    public void shareItem(FileInfo item) {
        shareFile(toOneDrive((FileCloudInfo) item));
    }

    @Override
    public void onSelectionChanged(List<FileInfo> selectedFiles) {
        super.onSelectionChanged(selectedFiles);
    }

    @Override
    public void deleteItems(List<FileInfo> items) {
        List<FileOneDrive> files = new ArrayList<>();
        for (FileInfo item : items) {
            files.add(toOneDrive((FileCloudInfo) item));
        }
        controller.delete(files);
    }
}
