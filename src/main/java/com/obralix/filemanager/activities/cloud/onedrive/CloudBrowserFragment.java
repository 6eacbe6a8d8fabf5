/*
 * Shows one cloud folder at a time: onCreateView builds the views and the manager, then asks the
 * subclass to load the current folder. Loaded listings come back through showEntries, which keeps
 * the cloud items in entries and hands their FileInfo forms to a CloudAdapter. toEntry maps a
 * tapped or selected row back to its item by id. Opening, sharing, downloading, uploading and
 * copy/move dialogs all go through the subclass hooks, and the current folder is always derived
 * from the inherited folderStack. Open and share downloads wait on a broadcast receiver that is
 * registered per download and unregisters itself or on pause.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.filemanager.activities.cloud.CloudDestinationDialog;
import com.obralix.filemanager.activities.cloud.adapter.CloudAdapter;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Browser of a cloud whose manager lists a folder and does the jobs on its own items (Google
 * Drive, Dropbox, Box): T is the manager's item, M the manager. Each cloud's subclass maps its
 * items and passes the jobs on to its manager.
 */
public abstract class CloudBrowserFragment<T, M> extends CloudFragment {
    /**
     * Created in onCreateView; until then reload() does nothing because it checks this for null.
     */
    protected M manager;
    private RecyclerView recyclerView;
    private View emptyView;
    private FloatingActionButton createFolderButton;
    /**
     * The cloud items behind the rows now on screen, replaced on each accepted listing so toEntry
     * can find them.
     */
    private List<T> entries = new ArrayList<>();
    /**
     * At most one progress dialog; a new download dismisses the old one, and the receiver
     * dismisses it on done or cancel.
     */
    private AlertDialog downloadDialog;

    /**
     * Id used as the current folder whenever folderStack is empty.
     */
    abstract String rootId();

    abstract M createManager();

    /**
     * isFirstLoad is true when opening a folder or the root and false on reload; onItemOpen treats
     * a false result as a failed open.
     */
    abstract boolean loadFolder(String folderId, boolean isFirstLoad);

    abstract FileCloudInfo toCloudInfo(T entry);

    /**
     * Cache location of the item, checked before any open or share download.
     */
    abstract String getLocalPath(T entry);

    /**
     * The action string is stored with the download and read back by downloadReceiver as
     * action_when_done.
     */
    abstract void download(T entry, String action);

    abstract void downloadFiles(List<T> entries);

    abstract void uploadFiles(String folderId, List<String> paths);

    /**
     * Gate for the copy/move destination dialog; subclasses return false while their manager
     * cannot serve it.
     */
    boolean isReady() {
        return true;
    }

    @Override
    String currentFolderId() {
        // Top of the stack wins: with folders [A, B] open this is B's id, with none it is
        // rootId().
        return folderStack.isEmpty() ? rootId() : folderStack.lastElement().id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setupRootView builds the path bar first, and the manager must exist
        // before the first loadFolder call uses it.
        View rootView = inflater.inflate(R.layout.fragment_cloud_one_drive, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cloud_one_drive);
        emptyView = rootView.findViewById(R.id.empty_view);
        createFolderButton = (FloatingActionButton) rootView.findViewById(R.id.button_create_folder);
        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFolder();
            }
        });
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_cloud_one_drive);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while rows are selected only stops the spinner, leaving the listing and
                // its selection untouched.
                if (!isSelectionMode()) reload();
                // The spinner is turned off at once; the listing's arrival does not control it.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setupRootView(rootView);
        manager = createManager();
        // First load of the current folder, which is the root unless folderStack already holds
        // folders.
        loadFolder(currentFolderId(), true);
        return rootView;
    }

    /**
     * Results for a folder that is no longer open are dropped.
     */
    void showEntries(String folderId, List<? extends T> items) {
        if (!folderId.equals(currentFolderId()) || getActivity() == null) return;
        // The item list is replaced in place, so the reference held here never changes.
        entries.clear();
        entries.addAll(items);
        List<FileInfo> infos = new ArrayList<>();
        for (T entry : entries) infos.add(toCloudInfo(entry));
        // The adapter is built on the first accepted listing and only refilled afterwards.
        if (adapter == null) {
            createAdapter(infos);
        } else {
            adapter.setItems(infos);
        }
        // Exactly one of the list and the empty view is visible, chosen by whether the listing had
        // any items.
        recyclerView.setVisibility(entries.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // Called on each listing; applyFabState clears the old scroll listener before adding a new
        // one.
        applyFabState(recyclerView, createFolderButton);
    }

    /**
     * Grid or list is fixed when the adapter is built, so onLayoutChanged calls this again instead
     * of refilling.
     */
    private void createAdapter(List<FileInfo> infos) {
        recyclerView.setLayoutManager(isGridLayout() ? new GridLayoutManager(getActivity(),
                ViewUtils.getColumnCount(getActivity(), "file")) : new LinearLayoutManager(getActivity()));
        adapter = new CloudAdapter(getActivity(), infos, this).setGridMode(isGridLayout()).setSelectable(true);
        adapter.setItemListener(itemListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Linear search comparing ids, converting each item with toCloudInfo, so each call costs one
     * conversion per listed item. Returns null when the row is not in the current listing. info
     * must be a FileCloudInfo or the cast fails.
     */
    T toEntry(FileInfo info) {
        for (T entry : entries) {
            if (toCloudInfo(entry).id.equals(((FileCloudInfo) info).id)) return entry;
        }
        return null;
    }

    /**
     * Rows with no matching item are dropped, so the result can be shorter than the input.
     */
    List<T> toEntries(List<FileInfo> items) {
        List<T> list = new ArrayList<>();
        for (FileInfo item : items) {
            T entry = toEntry(item);
            if (entry != null) list.add(entry);
        }
        return list;
    }

    /**
     * Ids in the same order as the rows; each row must be a FileCloudInfo.
     */
    static List<String> ids(List<FileInfo> items) {
        List<String> ids = new ArrayList<>();
        for (FileInfo item : items) ids.add(((FileCloudInfo) item).id);
        return ids;
    }

    @Override
    void search(String text) {
        // Typing before the first listing has no effect, since there is no adapter to filter yet.
        if (adapter != null) adapter.setFilter(text);
    }

    @Override
    public void onLayoutChanged(boolean isGridMode) {
        // Rebuilds the rows from entries without reloading from the cloud.
        List<FileInfo> infos = new ArrayList<>();
        for (T entry : entries) infos.add(toCloudInfo(entry));
        createAdapter(infos);
    }

    @Override
    protected void openFolder(FileCloudInfo folder) {
        // Reached from the path bar after the stack has been trimmed, so nothing is pushed here.
        loadFolder(folder.id, true);
    }

    @Override
    public void openRoot() {
        loadFolder(rootId(), true);
    }

    @Override
    public void reload() {
        // Reloads whatever folderStack points at, marked as not a first load.
        if (manager != null) loadFolder(currentFolderId(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1008 is the request code of the text editor started by createFile and openLocalFile;
        // reloading shows a file it created or saved.
        if (requestCode == 1008) reload();
    }

    /**
     * Box and Drive uploads name their folder by id, Dropbox by path.
     */
    @Override
    public void handleUploadResult(Bundle data) {
        super.handleUploadResult(data);
        CloudFileUpload upload = (CloudFileUpload) data.getSerializable("CLOUD_FILE_UPLOAD");
        // Reloads only when the upload went to this cloud and into the folder on screen; uploads
        // elsewhere leave the listing alone.
        if (upload != null && getServiceType().equals(upload.type) && (currentFolderId().equals(upload.folder_id)
                || currentFolderId().equals(upload.remote_folder_path))) {
            reload();
        }
    }

    @Override
    public void onItemOpen(FileInfo item) {
        if (item.isDirectory) {
            // The folder is pushed before loading so currentFolderId already names it and
            // showEntries accepts its listing.
            onItemSelected(item);
            if (!loadFolder(((FileCloudInfo) item).id, true)) {
                // A load that could not start is undone by popping the folder and redrawing the
                // path bar.
                folderStack.pop();
                updatePathBar();
            }
            return;
        }
        T entry = toEntry(item);
        if (entry == null) return;
        // Lookup order: a copy in the user's download folder with the same name, then the cache
        // copy, and only then a new download that opens the file when done.
        java.io.File downloaded = new java.io.File(AppSettings.getCloudDownloadPath(getActivity()), item.getName());
        java.io.File cached = new java.io.File(getLocalPath(entry));
        if (downloaded.exists()) {
            openLocalFile(((FileCloudInfo) item).id, downloaded);
        } else if (cached.exists()) {
            openLocalFile(((FileCloudInfo) item).id, cached);
        } else {
            downloadWithAction(entry, "open_when_done");
        }
    }

    @Override
    public void shareItem(FileInfo item) {
        T entry = toEntry(item);
        if (entry == null) return;
        // Sharing looks only at the cache copy, not at the download folder.
        java.io.File cached = new java.io.File(getLocalPath(entry));
        if (cached.exists()) {
            FileUtils.showFile(getActivity(), cached.getPath());
        } else {
            downloadWithAction(entry, "share_when_done");
        }
    }

    /**
     * A download that opens or shares the file when done keeps a dialog up until the service
     * reports back.
     */
    private void downloadWithAction(T entry, String action) {
        // The download starts first; the receiver and dialog that follow only report on it.
        download(entry, action);
        if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
        try {
            // Both done and cancel are received, so the dialog closes either way.
            IntentFilter filter = new IntentFilter("CLOUD_FILE_DOWNLOAD_DONE");
            filter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            getActivity().registerReceiver(downloadReceiver, filter);
        } catch (Exception ignore) {
        }
        // The dialog cannot be dismissed by back or outside taps; its one button only closes it
        // while the download and receiver carry on.
        downloadDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.message_downloading_file)
                .setCancelable(false)
                .setNegativeButton(R.string.button_background, null)
                .show();
    }

    /**
     * Registered for each open or share download; the first broadcast unregisters it, so it acts
     * once per registration.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getActivity().unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
            // A cancel only closes the dialog.
            if (!"CLOUD_FILE_DOWNLOAD_DONE".equals(intent.getAction())) return;
            CloudFileDownload download = (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
            java.io.File file = new java.io.File(download.local_path);
            // A done broadcast whose file is missing is ignored without message.
            if (!file.exists()) return;
            // The action stored by downloadWithAction decides between opening and sharing.
            if ("open_when_done".equals(download.action_when_done)) {
                openLocalFile(download.file_id, file);
            } else if ("share_when_done".equals(download.action_when_done)) {
                FileUtils.showFile(getActivity(), download.local_path);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        try {
            // A download that finishes while paused is therefore not opened or shared; the
            // exception for a receiver never registered is ignored.
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Names already in the download folder are counted and confirmed first.
     */
    @Override
    public void downloadItems(List<FileInfo> items) {
        // Counting runs over the selected rows by name in the download folder. With 3 rows of
        // which 2 exist, the message is "2" plus the many-files text, and confirming downloads all
        // 3 items.
        final List<T> list = toEntries(items);
        int exist = 0;
        for (FileInfo item : items) {
            if (isDownloadExists(item.getName())) exist++;
        }
        if (exist > 0) {
            String message = exist + (exist == 1 ? getString(R.string.lbl_confirm_download_1_file_exist)
                    : getString(R.string.lbl_confirm_download_n_files_exist));
            FileUtils.showConfirmDialog(getActivity(), message, getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            downloadFiles(list);
                        }
                    });
        } else {
            downloadFiles(list);
        }
    }

    @Override
    public void pasteItems(FileInfo toFolder, List<String> fileNames) {
        // Uploads local file paths into the target folder by its id.
        uploadFiles(((FileCloudInfo) toFolder).id, fileNames);
    }

    @Override
    public void showCopyDestinationDialog(List<FileInfo> items) {
        // The request code tells the dialog's result apart from a move.
        showDestinationDialog(items, 1011);
    }

    @Override
    public void showMoveDestinationDialog(List<FileInfo> items) {
        showDestinationDialog(items, 1012);
    }

    private void showDestinationDialog(List<FileInfo> items, int requestCode) {
        if (!isReady()) return;
        // The cloud is passed as both source and destination, with this fragment's manager, so the
        // dialog browses the same account.
        CloudDestinationDialog dialog = CloudDestinationDialog.newInstance(getServiceType(), getServiceType(), items, manager);
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
