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

import com.google.api.services.drive.model.File;
import com.obralix.filemanager.activities.cloud.CloudDestinationDialog;
import com.obralix.filemanager.activities.cloud.adapter.CloudAdapter;
import com.obralix.filemanager.controller.manager.GoogleDriveManager;
import com.obralix.filemanager.controller.models.CloudFileDownload;
import com.obralix.filemanager.controller.models.CloudFileUpload;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.AppSettings2;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Drive browser, the counterpart of OneDriveFragment, working through GoogleDriveManager.
 */
public class GoogleDriveFragment extends CloudFragment {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private RecyclerView recyclerView;
    private View emptyView;
    private FloatingActionButton createFolderButton;
    private GoogleDriveManager manager;
    private List<File> files = new ArrayList<>();
    private AlertDialog downloadDialog;

    @Override
    String currentFolderId() {
        return folderStack.isEmpty() ? "root" : folderStack.lastElement().id;
    }

    @Override
    String getServiceType() {
        return "GOOGLE_DRIVE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
                if (!isSelectionMode()) reload();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        setupRootView(rootView);
        manager = new GoogleDriveManager(getActivity(), null, this, null);
        manager.loadFolder(currentFolderId(), true);
        return rootView;
    }

    /**
     * Results for a folder that is no longer open are dropped; a failed load keeps the list.
     */
    @Override
    public void onFilesLoaded(String folderId, boolean cancelled, List<File> items) {
        if (cancelled || !folderId.equals(currentFolderId()) || getActivity() == null) return;
        files.clear();
        files.addAll(items);
        List<FileInfo> infos = new ArrayList<>();
        for (File file : files) infos.add(toCloudInfo(file));
        if (adapter == null) {
            createAdapter(infos);
        } else {
            adapter.setItems(infos);
        }
        recyclerView.setVisibility(files.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        applyFabState(recyclerView, createFolderButton);
    }

    private void createAdapter(List<FileInfo> infos) {
        recyclerView.setLayoutManager(isGridLayout() ? new GridLayoutManager(getActivity(),
                ViewUtils.getColumnCount(getActivity(), "file")) : new LinearLayoutManager(getActivity()));
        adapter = new CloudAdapter(getActivity(), infos, this).setGridMode(isGridLayout()).setSelectable(true);
        adapter.setItemClickListener(itemListener);
        recyclerView.setAdapter(adapter);
    }

    private FileCloudInfo toCloudInfo(File file) {
        FileCloudInfo info = new FileCloudInfo();
        info.id = file.getId();
        info.isDirectory = FOLDER.equals(file.getMimeType());
        info.setName(file.getName());
        if (file.getModifiedTime() != null) info.modifyTime = file.getModifiedTime().getValue();
        return info;
    }

    private File toDrive(FileInfo info) {
        for (File file : files) {
            if (file.getId().equals(((FileCloudInfo) info).id)) return file;
        }
        return null;
    }

    private List<File> toDrive(List<FileInfo> items) {
        List<File> list = new ArrayList<>();
        for (FileInfo item : items) {
            File file = toDrive(item);
            if (file != null) list.add(file);
        }
        return list;
    }

    @Override
    void search(String text) {
        if (adapter != null) adapter.setFilter(text);
    }

    @Override
    void createFolder(String name) {
        manager.createFolder(currentFolderId(), name);
    }

    @Override
    public void onLayoutChanged(boolean isGridMode) {
        List<FileInfo> infos = new ArrayList<>();
        for (File file : files) infos.add(toCloudInfo(file));
        createAdapter(infos);
    }

    @Override
    protected void openFolder(FileCloudInfo folder) {
        manager.loadFolder(folder.id, true);
    }

    @Override
    public void openRoot() {
        manager.loadFolder("root", true);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible && manager != null) reload();
    }

    @Override
    public void reload() {
        if (manager != null) manager.loadFolder(currentFolderId(), false);
    }

    @Override
    public void stopLoading() {
        manager.cancelLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1008) reload();
    }

    @Override
    public void handleUploadResult(Bundle data) {
        super.handleUploadResult(data);
        CloudFileUpload upload = (CloudFileUpload) data.getSerializable("CLOUD_FILE_UPLOAD");
        if (upload != null && "GOOGLE_DRIVE".equals(upload.type) && currentFolderId().equals(upload.folder_id)) {
            reload();
        }
    }

    @Override
    public void onItemOpen(FileInfo item) {
        if (item.isDirectory) {
            if (manager.loadFolder(((FileCloudInfo) item).id, true)) onItemSelected(item);
            return;
        }
        File file = toDrive(item);
        if (file == null) return;
        java.io.File downloaded = new java.io.File(AppSettings2.getCloudDownloadPath(getActivity()), file.getName());
        java.io.File cached = new java.io.File(manager.getLocalPath(file));
        if (downloaded.exists()) {
            openLocalFile(file.getId(), downloaded);
        } else if (cached.exists()) {
            openLocalFile(file.getId(), cached);
        } else {
            downloadWithAction(file, "open_when_done");
        }
    }

    @Override
    public void shareItem(FileInfo item) {
        File file = toDrive(item);
        if (file == null) return;
        java.io.File cached = new java.io.File(manager.getLocalPath(file));
        if (cached.exists()) {
            FileUtils.showFile(getActivity(), cached.getPath());
        } else {
            downloadWithAction(file, "share_when_done");
        }
    }

    /**
     * A download that opens or shares the file when done keeps a dialog up until the service
     * reports back.
     */
    private void downloadWithAction(File file, String action) {
        manager.download(file, action);
        if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
        try {
            IntentFilter filter = new IntentFilter("CLOUD_FILE_DOWNLOAD_DONE");
            filter.addAction("CLOUD_FILE_DOWNLOAD_CANCEL");
            getActivity().registerReceiver(downloadReceiver, filter);
        } catch (Exception ignore) {
        }
        downloadDialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.message_downloading_file)
                .setCancelable(false)
                .setNegativeButton(R.string.button_background, null)
                .show();
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getActivity().unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
            if (!"CLOUD_FILE_DOWNLOAD_DONE".equals(intent.getAction())) return;
            CloudFileDownload download = (CloudFileDownload) intent.getSerializableExtra("CLOUD_FILE_DOWNLOAD");
            java.io.File file = new java.io.File(download.local_path);
            if (!file.exists()) return;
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
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void renameItem(FileInfo item, String name) {
        manager.renameItem(((FileCloudInfo) item).id, name);
    }

    /**
     * Names already in the download folder are counted and confirmed first.
     */
    @Override
    public void downloadItems(List<FileInfo> items) {
        final List<File> list = toDrive(items);
        int exist = 0;
        for (File file : list) {
            if (isDownloadExists(file.getName())) exist++;
        }
        if (exist > 0) {
            String message = exist + (exist == 1 ? getString(R.string.lbl_confirm_download_1_file_exist)
                    : getString(R.string.lbl_confirm_download_n_files_exist));
            FileUtils.showConfirmDialog(getActivity(), message, getString(R.string.txt_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            manager.downloadFiles(list);
                        }
                    });
        } else {
            manager.downloadFiles(list);
        }
    }

    @Override
    public void pasteItems(FileInfo toFolder, List<String> fileNames) {
        manager.uploadFiles(((FileCloudInfo) toFolder).id, fileNames);
    }

    @Override
    public void showCopyDestinationDialog(List<FileInfo> items) {
        showDestinationDialog(items, 1011);
    }

    @Override
    public void showMoveDestinationDialog(List<FileInfo> items) {
        showDestinationDialog(items, 1012);
    }

    private void showDestinationDialog(List<FileInfo> items, int requestCode) {
        if (!manager.isReady()) return;
        CloudDestinationDialog dialog = CloudDestinationDialog.newInstance("GOOGLE_DRIVE", "GOOGLE_DRIVE", items, manager);
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void copyItems(List<FileInfo> items, FileInfo toFolder) {
        super.copyItems(items, toFolder);
        List<String> ids = new ArrayList<>();
        for (FileInfo item : items) ids.add(((FileCloudInfo) item).id);
        manager.copyItems(((FileCloudInfo) toFolder).id, ids);
    }

    @Override
    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        super.moveItems(items, toFolder);
        manager.moveItems(((FileCloudInfo) toFolder).id, toDrive(items));
    }

    @Override
    public void deleteItems(List<FileInfo> items) {
        manager.deleteItems(toDrive(items));
    }
}
