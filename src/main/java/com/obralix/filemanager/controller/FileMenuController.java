/*
 * Builds the file browser's overflow popup and offers static helpers that toggle toolbar entries.
 * showFor stores the source string and selection, then derives selectionCount, the single item
 * acted on, whether all entries are files, and whether pasting is possible. displayMenu sets each
 * entry's visibility from those values plus MainView queries, and handleAction routes a click to
 * one MainView callback. Most rules depend on the source string, such as "folder", "recycler_bin",
 * "favorite" or "compress". dismiss closes only the last popup shown, and only while it is open.
 */
package com.obralix.filemanager.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.utils.Logger;
import com.utils.ToastUtils;
import com.obralix.filemanager.activities.main.MainView;
import com.obralix.filemanager.adapter.FileListAdapter;
import com.obralix.filemanager.controller.file.FileDeleter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileShareUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FileMenuController {
	private Context context;
	private MainView listener;
	private PopupMenu popupMenu;
	private boolean dismissed = false;


	// Current selected item
	private String source;
	private boolean allFiles = false;
	private boolean canPaste = false;
	private int selectionCount = 0;
	private List<FileInfo> files;
	private FileInfo file;

	public FileMenuController(Context context, MainView listener) {
		this.context = context;
		this.listener = listener;
	}

	@SuppressLint("RestrictedApi")
	private PopupMenu createPopupMenu(View anchor) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenuWhite);
		PopupMenu popupMenu = new PopupMenu(wrapper, anchor);
		try {
			Field field = popupMenu.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			Object menuPopupHelper = field.get(popupMenu);
			((MenuPopupHelper) menuPopupHelper).setForceShowIcon(true);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return popupMenu;
	}

	/**
	 * File or folder is checked on disk here. A missing path counts as not a file for a single
	 * item. In a multi-selection it counts as a file, because that loop counts anything that is
	 * not a directory. Example: a.txt plus a missing b.bin give fileCount 2 and allFiles true.
	 */
	public void showFor(View anchor, String source, List<FileInfo> selectedFiles) {
		// prevent NPE
		if (source == null) {
			this.source = "NONE_DEFINE";
		} else {
			this.source = source;
		}
		if (selectedFiles == null) {
			this.files = new ArrayList<>();
		} else {
			this.files = selectedFiles;
		}
		// Prepare first selected item
		file = new FileInfo();
		file.setPath("");
		file.isSelectItem = false;
		// Reset on every call; with an empty selection it stays false and selectionCount becomes
		// 0.
		allFiles = false;
		if (selectedFiles != null && !selectedFiles.isEmpty()) {
			if (selectedFiles.size() == 1) {
				selectionCount = 1;
				file = selectedFiles.get(0);
				allFiles = new File(file.getPath()).isFile();
			} else {
				file.isSelectItem = true;
				selectionCount = selectedFiles.size();
				int fileCount = 0;
				for (FileInfo fileInfo : selectedFiles) {
					if (!new File(fileInfo.getPath()).isDirectory()) {
						fileCount++;
					}
				}
				allFiles = (fileCount == selectedFiles.size());
			}
		} else {
			selectionCount = 0;
		}
		// Paste needs a folder listing and copied files reported by FileShareUtils. This reads the
		// raw argument, so a null source gives false.
		canPaste = "folder".equals(source) && FileShareUtils.hasCopiedFiles(context);
		displayMenu(anchor);
	}

	private void displayMenu(View anchor) {
		PopupMenu popupMenu = createPopupMenu(anchor);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.menu_file, popupMenu.getMenu());
		// The lambda captures anchor so that Open and Sort can use it when handling the click.
		popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClick(anchor, menuItem));
		// Custom menu item supported
		popupMenu.getMenu().findItem(R.id.action_settings)
				.setVisible(selectionCount == 0);
		// In audio, video and image listings, Open shows whatever the selection count, even zero
		// or several.
		popupMenu.getMenu().findItem(R.id.action_open)
				.setVisible((selectionCount == 1 && !"recycler_bin".equals(source))
						|| "audio".equals(source) || "video".equals(source)
						|| "image".equals(source));

		popupMenu.getMenu().findItem(R.id.action_open_with)
				.setVisible(selectionCount == 1 && !file.isDirectory && !FileUtils.isArchive(file.getPath())
						&& !"compress".equals(source) && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_open_container)
				.setVisible(selectionCount == 1 && !file.isDirectory
						&& !"folder".equals(source) && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_select_item)
				.setVisible(listener.hasFiles() && !listener.isSelectionMode());
		popupMenu.getMenu().findItem(R.id.action_select_all)
				.setVisible(listener.hasFiles() && !listener.isSelectionMode());
		popupMenu.getMenu().findItem(R.id.action_unselect_all)
				.setVisible(selectionCount != 0 && file.isSelectItem);
		popupMenu.getMenu().findItem(R.id.action_delete)
				.setVisible(selectionCount != 0 && !"favorite".equals(source));
		// Calls equals on the stored field, which showFor has made non-null.
		popupMenu.getMenu().findItem(R.id.action_paste_here)
				.setVisible(selectionCount == 0 && canPaste && source.equals("folder"));
		// Sort is hidden for recent files and when showFor had no source.
		popupMenu.getMenu().findItem(R.id.action_sort_file)
				.setVisible(selectionCount == 0 && !source.equals("file_recent") && !source.equals("NONE_DEFINE"));
		popupMenu.getMenu().findItem(R.id.action_copy_clipboard)
				.setVisible(selectionCount != 0 && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_copy_file)
				.setVisible(selectionCount != 0 && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_move_file)
				.setVisible(selectionCount != 0 && !"recycler_bin".equals(source) && !"favorite".equals(source));
		popupMenu.getMenu().findItem(R.id.action_extract_file)
				.setVisible(selectionCount == 1 && FileUtils.isArchive(file.getPath())
						&& ("folder".equals(source) || "compress".equals(source)));
		// Compress needs a folder listing and is hidden when the only selected item is an archive;
		// two archives still allow it.
		popupMenu.getMenu().findItem(R.id.action_zip_file)
				.setVisible(selectionCount != 0 && "folder".equals(source)
						&&
						!(selectionCount == 1 && FileUtils.isArchive(file.getPath())));
		popupMenu.getMenu().findItem(R.id.action_rename)
				.setVisible(selectionCount == 1 && !"recycler_bin".equals(source) && !"favorite".equals(source));
		popupMenu.getMenu().findItem(R.id.action_properties)
				.setVisible(selectionCount == 1);
		popupMenu.getMenu().findItem(R.id.action_share_file)
				.setVisible(selectionCount != 0 && allFiles && !"recycler_bin".equals(source));
		// Offered only with nothing selected, on Lollipop or newer, when an SD card is present and
		// FileDeleter reports no SD-card access.
		popupMenu.getMenu().findItem(R.id.action_permission)
				.setVisible(selectionCount == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& !FileDeleter.hasSdCardPermission(context) && FileUtils.hasSdCard(context));
		popupMenu.getMenu().findItem(R.id.action_set_wallpaper)
				.setVisible(selectionCount == 1 && FileUtils.isImage(file.getPath()) && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_set_ringtone)
				.setVisible(selectionCount == 1 && FileUtils.isAudio(file.getPath()) && !"recycler_bin".equals(source));
		popupMenu.getMenu().findItem(R.id.action_book_mark_item)
				.setVisible(selectionCount == 1 && !listener.isBookmarked(file) && !"recycler_bin".equals(source));
		// && binds tighter than ||, so this means any selection in favorites, or one item that
		// isBookmarked reports as bookmarked.
		popupMenu.getMenu().findItem(R.id.action_un_mark_item)
				.setVisible(selectionCount != 0 && "favorite".equals(source) || (selectionCount == 1
						&& listener.isBookmarked(file)));
		popupMenu.getMenu().findItem(R.id.action_restore)
				.setVisible(selectionCount != 0 && "recycler_bin".equals(source));
		 // End supported

		popupMenu.setOnDismissListener(menu -> onMenuDismiss(menu));
		// Cleared before show; onMenuDismiss sets it true once this popup closes.
		dismissed = false;
		this.popupMenu = popupMenu;
		popupMenu.show();
	}

	private boolean onMenuItemClick(View anchor, MenuItem menuItem) {
		handleAction(anchor, menuItem);
		return true;
	}

	private void onMenuDismiss(PopupMenu menu) {
		dismissed = true;
	}

	private void handleAction(View anchor, MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.action_settings:
				listener.onOpenSettings();
				break;
			case R.id.action_open:
				// Open is skipped when no anchor was given.
				if (anchor != null) listener.onOpen(anchor, file);
				break;
			case R.id.action_open_with:
				listener.onOpenWith(file);
				break;
			case R.id.action_open_container:
				listener.onOpenContainer(file);
				break;
			case R.id.action_select_item:
				listener.onSelectItem(file);
				break;
			case R.id.action_select_all:
				listener.onSelectAll();
				break;
			case R.id.action_unselect_all:
				listener.onUnselectAll();
				break;
			case R.id.action_delete:
				listener.onDeleteFiles(files);
				break;
			case R.id.action_paste_here:
				listener.onPaste(files);
				break;
			case R.id.action_sort_file:
				listener.onSort(anchor);
				break;
			case R.id.action_copy_clipboard:
			    // The toast appears before the listener performs the copy.
			    ToastUtils.showToast(context,context.getString(R.string.message_clipboard));
				listener.onCopyToClipboard(files);
				break;
			case R.id.action_copy_file:
				listener.onCopyFiles(files);
				break;
			case R.id.action_move_file:
				listener.onMoveFiles(files);
				break;
			case R.id.action_extract_file:
				listener.onExtract(file);
				break;
			case R.id.action_zip_file:
				listener.onCompress(files);
				break;
			case R.id.action_rename:
				listener.onRename(file);
				break;
			case R.id.action_properties:
				listener.onShowProperties(file);
				break;
			case R.id.action_share_file:
				listener.onShareFiles(files);
				break;
			case R.id.action_permission:
				listener.onRequestPermission();
				break;
			case R.id.action_set_wallpaper:
				listener.onSetWallpaper(file);
				break;
			case R.id.action_set_ringtone:
				listener.onSetRingtone(file);
				break;
			case R.id.action_book_mark_item:
				listener.onBookmark(file);
				break;
			case R.id.action_un_mark_item:
				// Un-mark passes the whole selection, while Bookmark above passes only the single
				// item.
				listener.onRemoveBookmarks(files);
				break;
			case R.id.action_restore:
				listener.onRestore(files);
				break;
		}
	}

	/**
	 * Does nothing before any popup exists or after the current one has closed.
	 */
	public void dismiss() {
		if (popupMenu != null && !dismissed) {
			popupMenu.dismiss();
		}
	}


	/**
	 * Static, so the selection toolbar can refresh without a controller. A null adapter hides all
	 * three entries; otherwise select_all and deselect_all are always opposites.
	 */
	public static void updateSelectionMenu(String source, Menu menu, FileListAdapter fileListAdapter) {
		menu.findItem(R.id.delete_selected).setVisible(!"favorite".equals(source) && fileListAdapter != null && fileListAdapter.getSelectedItems().size() > 0);
		menu.findItem(R.id.select_all).setVisible(fileListAdapter != null && !fileListAdapter.isAllSelected());
		menu.findItem(R.id.deselect_all).setVisible(fileListAdapter != null && fileListAdapter.isAllSelected());
	}

	/**
	 * Grid and list toggles are opposites, and both are hidden for "NONE_DEFINE". Empty-trash
	 * needs a recycle bin that has finished loading and has items. The media grouping toggles need
	 * a media source at the "root" path, so root must not be null.
	 */
	public static void updateViewMenu(Context context, FileInfo root, String source, Menu menu, FileListAdapter fileListAdapter) {
		menu.findItem(R.id.menu_view_grid).setVisible(!"NONE_DEFINE".equals(source)
				&& !ViewUtils.isGridView(context));
		menu.findItem(R.id.menu_view_list).setVisible(!"NONE_DEFINE".equals(source)
				&& ViewUtils.isGridView(context));
		menu.findItem(R.id.menu_search).setVisible(!"recycler_bin".equals(source));
		menu.findItem(R.id.menu_empty_trash).setVisible("recycler_bin".equals(source)
				&& fileListAdapter != null && !fileListAdapter.isLoading() && fileListAdapter.getItemCount() > 0);
		menu.findItem(R.id.menu_media_view_group).setVisible(ViewUtils.isMediaType(source) &&
				"root".equals(root.getPath()) && ViewUtils.isGroupMediaView(context));
		menu.findItem(R.id.menu_media_view_all).setVisible(ViewUtils.isMediaType(source) &&
				"root".equals(root.getPath()) && !ViewUtils.isGroupMediaView(context));
	}
}
