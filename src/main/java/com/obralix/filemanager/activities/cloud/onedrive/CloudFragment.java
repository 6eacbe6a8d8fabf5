/*
 * Shared base of the cloud browsers: keeps the open-folder stack and path bar, the toolbar search
 * and layout toggle, the selection action mode with its "more" popup, the name and confirm dialogs
 * and the upload picker. folderStack is the state every part shares: crumb clicks and back trim
 * it, opening a folder pushes onto it, and subclasses read it to know the current folder. Menu and
 * popup actions end the action mode and call the abstract hooks (rename, download, paste,
 * copy/move, share, delete), which subclasses implement against their cloud. setupRootView must
 * run before the path bar can be drawn.
 */
package com.obralix.filemanager.activities.cloud.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.box.androidsdk.content.models.BoxItem;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;
import com.obralix.filemanager.activities.cloud.CloudListener;
import com.obralix.filemanager.activities.cloud.DriveTaskCallback;
import com.obralix.filemanager.activities.cloud.adapter.CloudAdapter;
import com.obralix.filemanager.activities.cloud.adapter.PathAdapter;
import com.obralix.filemanager.controller.CloudMenuListener;
import com.obralix.filemanager.controller.CloudMoreMenuController;
import com.obralix.filemanager.controller.models.FileCloudInfo;
import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.models.onedrive.FileOneDrive;
import com.obralix.filemanager.util.AppSettings;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.StatusTextHelper;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanager.viewer.texteditor.TextEditorActivity;
import com.obralix.filemanagerpro.v2.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Browser of one cloud: the path bar, the toolbar search, grid/list and refresh, the selection
 * action mode with the "more" popup, and the name and confirm dialogs. Each cloud's fragment does
 * the work through its own manager in the hooks below.
 */
public abstract class CloudFragment extends Fragment implements ItemClickListener, CloudListener,
        CloudAdapter.ItemListener, CloudMenuListener {
    /**
     * Open folders from the first below the root down to the current one; empty means the root is
     * open.
     */
    protected Stack<FileCloudInfo> folderStack = new Stack<>();
    protected CloudAdapter adapter;
    /**
     * Both start as this fragment and are handed to managers and adapters by subclasses.
     */
    protected DriveTaskCallback callback = this;
    protected CloudAdapter.ItemListener itemListener = this;
    /**
     * Non-null only while the selection action mode is on.
     */
    protected ActionMode actionMode;

    /**
     * Crumb list: a root crumb followed by the folders in folderStack.
     */
    private List<FileInfo> pathItems = new ArrayList<>();
    private PathAdapter pathAdapter;
    private CloudMoreMenuController moreMenu;
    /**
     * Target folder kept between onUpload and the picker's result.
     */
    private FileInfo uploadFolder;

    abstract String currentFolderId();

    abstract void search(String text);

    abstract String getServiceType();

    /**
     * Creates the folder named in the create-folder dialog in currentFolderId().
     */
    void createFolder(String name) {
    }

    public abstract void onLayoutChanged(boolean isGridMode);

    protected abstract void openFolder(FileCloudInfo folder);

    public abstract void openRoot();

    public void onVisibilityChanged(boolean isVisible) {
    }

    public abstract void reload();

    public void stopLoading() {
    }

    public abstract void onItemOpen(FileInfo item);

    public abstract void renameItem(FileInfo item, String name);

    public abstract void downloadItems(List<FileInfo> items);

    public abstract void pasteItems(FileInfo toFolder, List<String> fileNames);

    public abstract void showCopyDestinationDialog(List<FileInfo> items);

    public abstract void showMoveDestinationDialog(List<FileInfo> items);

    public abstract void shareItem(FileInfo item);

    public abstract void deleteItems(List<FileInfo> items);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called with the search and layout items.
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses call this from onCreateView; before it, updatePathBar does nothing because
     * pathAdapter is null.
     */
    void setupRootView(View rootView) {
        moreMenu = new CloudMoreMenuController(getActivity(), this);
        RecyclerView pathList = (RecyclerView) rootView.findViewById(R.id.rv_cloud_path);
        pathList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pathAdapter = new PathAdapter(pathItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped crumb's position.
                openPathItem(which);
            }
        });
        pathList.setAdapter(pathAdapter);
        updatePathBar();
    }

    /**
     * Crumb 0 is the cloud's root; crumb p is folderStack's p-th folder.
     */
    private void openPathItem(int position) {
        // Tapping the crumb of the folder already open does nothing.
        if (position == pathItems.size() - 1) return;
        // Pops until the stack holds exactly position folders. With [A, B, C] open, crumbs are
        // root, A, B, C; tapping A (1) pops C and B and opens A, tapping root (0) empties the
        // stack and opens the root.
        while (folderStack.size() > position) {
            folderStack.pop();
        }
        updatePathBar();
        if (folderStack.isEmpty()) {
            openRoot();
        } else {
            openFolder(folderStack.lastElement());
        }
    }

    /**
     * Back goes to the parent folder; false at the root.
     */
    public boolean onBackPressed() {
        // With [A, B] open this passes 1, which pops B and opens A.
        if (folderStack.isEmpty()) return false;
        openPathItem(folderStack.size() - 1);
        return true;
    }

    void updatePathBar() {
        if (pathAdapter == null) return;
        pathItems.clear();
        // The root crumb is a plain FileInfo carrying only the cloud's display name.
        FileInfo root = new FileInfo();
        root.setName(StatusTextHelper.getCloudTypeName(getActivity(), getServiceType()));
        pathItems.add(root);
        pathItems.addAll(folderStack);
        pathAdapter.setItems(pathItems);
    }

    boolean isGridLayout() {
        return ViewUtils.isGridView(getActivity());
    }

    /**
     * The create-folder button hides while the list scrolls down and comes back on the way up.
     */
    void applyFabState(RecyclerView recyclerView, final FloatingActionButton fab) {
        // Clearing first keeps repeated calls from stacking listeners; it also removes any other
        // scroll listener on that list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy above 0 means scrolling toward later items; a dy of 0 leaves the button as it
                // is.
                if (dy > 0) fab.hide();
                else if (dy < 0) fab.show();
            }
        });
    }

    /**
     * The create button offers a folder or a text file (R.array.list_create), as the local
     * browser's does; a new file opens in the editor, which creates it in the open folder.
     */
    void createFolder() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_create_file_folder)
                .setItems(R.array.list_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 is a folder; any other choice is a text file.
                        if (which == 0) {
                            showNameDialog(getString(R.string.lbl_create_new_folder),
                                    getString(R.string.lbl_input_folder_name), "", new NameCallback() {
                                        @Override
                                        public void onName(String name) {
                                            createFolder(name);
                                        }
                                    });
                        } else {
                            showNameDialog(getString(R.string.lbl_create_new_file),
                                    getString(R.string.lbl_input_file_name), "", new NameCallback() {
                                        @Override
                                        public void onName(String name) {
                                            // ".txt" is always appended, so "notes" becomes
                                            // "notes.txt".
                                            createFile(name + ".txt");
                                        }
                                    });
                        }
                    }
                })
                .show();
    }

    /**
     * Nothing is created here: the editor gets the name and the current folder's id and creates
     * the file itself. Request 1008 lets subclasses reload when it returns.
     */
    private void createFile(String name) {
        Intent intent = new Intent(getActivity(), TextEditorActivity.class);
        intent.setAction("ACTION_NEW_CLOUD_FILE");
        intent.putExtra("CLOUD_TYPE", getServiceType());
        intent.putExtra("CLOUD_FILE_NAME", name);
        intent.putExtra("CLOUD_PARENT_PATH_ID", currentFolderId());
        startActivityForResult(intent, 1008);
    }

    private interface NameCallback {
        void onName(String name);
    }

    /**
     * name fills the field, as rename uses it for the current name.
     */
    private void showNameDialog(String title, String hint, String name, final NameCallback nameCallback) {
        final EditText input = new EditText(getActivity());
        input.setHint(hint);
        input.setText(name);
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so "  a  " gives "a" and a name of
                        // spaces only is refused with a toast; the dialog still closes and the
                        // callback is not called.
                        String text = input.getText().toString().trim();
                        if (text.isEmpty()) {
                            FileUtils.showToast(getActivity(), getString(R.string.message_name_can_not_empty));
                        } else {
                            nameCallback.onName(text);
                        }
                    }
                })
                .show();
    }

    /**
     * Text files open in the editor, which saves them back to the cloud; others in their viewer.
     */
    void openLocalFile(String fileId, java.io.File file) {
        // The type is guessed from the extension only: "a.txt" gives text/plain and opens in the
        // editor, while an unknown extension gives null and goes to the viewer.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null && type.startsWith("text/")) {
            Intent intent = new Intent(getActivity(), TextEditorActivity.class);
            intent.setAction("ACTION_EDIT_CLOUD_FILE");
            intent.putExtra("CLOUD_TYPE", getServiceType());
            intent.putExtra("CLOUD_PATH_ID", fileId);
            intent.putExtra("CLOUD_PARENT_PATH_ID", currentFolderId());
            intent.putExtra("CLOUD_FILE_NAME", file.getName());
            intent.putExtra("PATH_TEXT", file.getPath());
            startActivityForResult(intent, 1008);
        } else {
            FileUtils.openFile(file, getActivity(), false);
        }
    }

    /**
     * Checks by name only, so a different file with the same name counts as already downloaded.
     */
    boolean isDownloadExists(String name) {
        return new java.io.File(AppSettings.getCloudDownloadPath(getActivity()), name).exists();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items others added, so this fragment's menu stands alone.
        menu.clear();
        inflater.inflate(R.menu.menu_cloud, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_cloud_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every keystroke both refilter the rows.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        // Only the toggle to the other layout is shown.
        menu.findItem(R.id.menu_cloud_grid).setVisible(!isGridLayout());
        menu.findItem(R.id.menu_cloud_list).setVisible(isGridLayout());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cloud_grid:
            case R.id.menu_cloud_list:
                // The choice is saved before onLayoutChanged reads it back through isGridLayout;
                // invalidating the menu then swaps which toggle shows.
                ViewUtils.setGridView(getActivity(), item.getItemId() == R.id.menu_cloud_grid);
                onLayoutChanged(isGridLayout());
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.menu_cloud_refresh:
                reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's current rows.
        onItemOpen(adapter.getItem(position));
    }

    /* ---------------- listings ---------------- */

    public void onFolderLoaded(String id, String name, boolean completed, List<FileOneDrive> items) {
        // The items are not used here; only the path bar is redrawn.
        updatePathBar();
    }

    @Override
    public void onFilesLoaded(String folderId, boolean cancelled, List<File> files) {
    }

    @Override
    public void onBoxFolderLoaded(String folderId, boolean isFirstLoad, List<BoxItem> items) {
    }

    @Override
    public void onDropboxFolderLoaded(String path, boolean isFirstLoad, List<Metadata> entries) {
    }

    @Override
    public void reload(boolean force) {
        // force is not used; every reload is the same.
        reload();
    }

    @Override
    public void onTaskFinished(boolean success) {
        // Reloads after any finished task, successful or not.
        reload();
    }

    public boolean isSelectionMode() {
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * Extras of the refresh-list broadcast after an upload; each cloud reloads its own folder.
     */
    public void handleUploadResult(Bundle data) {
    }

    public void onDataChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void onItemSelected(FileInfo item) {
        // item must be a FileCloudInfo, since it goes onto folderStack.
        folderStack.push((FileCloudInfo) item);
        updatePathBar();
    }

    /* ---------------- selection ---------------- */

    @Override
    public void onItemLongClick(FileInfo item) {
        // The action mode starts on the long press; its title is set from whatever the adapter now
        // reports as selected.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        onSelectionChanged(adapter.getSelectedItems());
    }

    @Override
    public void onSelectionChanged(List<FileInfo> selectedFiles) {
        // Selection changes outside the action mode are ignored.
        if (actionMode == null) return;
        if (selectedFiles.isEmpty()) {
            // Deselecting the last row ends the mode, which in turn clears the adapter's
            // selection.
            actionMode.finish();
        } else {
            // The title is the number of selected rows.
            actionMode.setTitle(String.valueOf(selectedFiles.size()));
        }
    }

    public void copyItems(List<FileInfo> items, FileInfo toFolder) {
        // Only ends the selection here.
        if (actionMode != null) actionMode.finish();
    }

    public void moveItems(List<FileInfo> items, FileInfo toFolder) {
        if (actionMode != null) actionMode.finish();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_cloud_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false: the menu is never changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.menu_cloud_select_more) {
                // The popup is anchored to the "more" button in the activity's view and gets the
                // current selection.
                moreMenu.showFor(getActivity().findViewById(R.id.menu_cloud_select_more), getServiceType(),
                        adapter.getSelectedItems());
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way the mode ends clears the selection, whether by done, empty selection or a
            // finished action.
            actionMode = null;
            if (adapter != null) adapter.clearSelection();
        }
    };

    /* ---------------- "more" popup ---------------- */

    @Override
    public void onBeforeMenuAction() {
    }

    @Override
    public void onOpen(FileInfo file) {
        // The mode ends first, so opening a folder does not leave the old selection showing.
        if (actionMode != null) actionMode.finish();
        onItemOpen(file);
    }

    @Override
    public void onRename(final FileInfo file) {
        showNameDialog(getString(R.string.lbl_input_new_name), "", file.getName(), new NameCallback() {
            @Override
            public void onName(String name) {
                // The mode ends only once a name is given; cancelling the dialog keeps the
                // selection.
                if (actionMode != null) actionMode.finish();
                renameItem(file, name);
            }
        });
    }

    @Override
    public void onDownload(List<FileInfo> files) {
        // The copy is taken before finish(), whose onDestroyActionMode clears the adapter's
        // selection.
        downloadItems(new ArrayList<>(files));
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Local files are picked with the system picker, then uploaded into the folder.
     */
    @Override
    public void onUpload(FileInfo folder) {
        // Kept until onActivityResult, which uploads into it.
        uploadFolder = folder;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Lets the picker return several files, which arrive as clip data.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, 1013);
    }

    @Override
    public void onCopyTo(List<FileInfo> files) {
        // The mode is not ended here; that is left to copyItems and moveItems.
        showCopyDestinationDialog(new ArrayList<>(files));
    }

    @Override
    public void onMoveTo(List<FileInfo> files) {
        showMoveDestinationDialog(new ArrayList<>(files));
    }

    @Override
    public void onShare(FileInfo file) {
        if (actionMode != null) actionMode.finish();
        shareItem(file);
    }

    @Override
    public void onDelete(final List<FileInfo> files) {
        // A copy is kept for the confirm callback, which runs after the dialog.
        final List<FileInfo> items = new ArrayList<>(files);
        // One row gets the single-file text, two or more the many-files text.
        String message = items.size() == 1 ? getString(R.string.txt_confirm_delete_file)
                : getString(R.string.txt_confirm_delete_mutil_file);
        FileUtils.showConfirmDialog(getActivity(), message, getString(R.string.popup_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode ends only on confirm; declining keeps the selection.
                        if (actionMode != null) actionMode.finish();
                        deleteItems(items);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the upload picker's result is handled here, and only when it returned data.
        if (requestCode == 1013 && resultCode == Activity.RESULT_OK && data != null) {
            List<String> paths = new ArrayList<>();
            // Several picks arrive in clip data; a single pick may arrive only in getData().
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    paths.add(toLocalPath(data.getClipData().getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                paths.add(toLocalPath(data.getData()));
            }
            // Picks that could not be copied locally come back null and are dropped here.
            paths.removeAll(Collections.singleton(null));
            if (actionMode != null) actionMode.finish();
            // Nothing is uploaded if every pick failed.
            if (!paths.isEmpty()) pasteItems(uploadFolder, paths);
        }
    }

    /**
     * A picked content: uri is copied into the cache under its display name first.
     */
    private String toLocalPath(Uri uri) {
        // A file: uri already names a local path and is used as is.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Context context = getActivity();
        // Fallback name if the query below fails or returns no row.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The provider's display name replaces the fallback when there is one.
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception ignored) {
        }
        // Files go under the cache's "upload" folder by name, so picking the same name again
        // overwrites the earlier copy.
        java.io.File file = new java.io.File(new java.io.File(context.getCacheDir(), "upload"), name);
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return file.getPath();
        } catch (Exception e) {
            // Any failure, including a stream that could not be opened, gives null, which the
            // caller drops.
            return null;
        }
    }
}
