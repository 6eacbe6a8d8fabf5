/*
 * Shows a popup of actions for items selected in a cloud listing and forwards the chosen action to
 * a CloudMenuListener. showFor stores the source and selection, and derives the selection count,
 * the single item that one-item actions use, and whether every entry is a file. displayMenu then
 * hides each entry whose condition fails. A click calls onBeforeMenuAction, then one listener
 * method with either the single item or the whole list, read from the fields set by the latest
 * showFor.
 */
package com.obralix.filemanager.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.utils.Logger;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CloudMoreMenuController {
	private Context context;
	private CloudMenuListener listener;
	private PopupMenu popupMenu;
	private boolean dismissed = false;


	// Current selected item
	private String source;
	private List<FileInfo> files;
	private FileInfo selectedFile;
	private int selectedCount = 0;
	private boolean downloadable = false;

	public CloudMoreMenuController(Context context, CloudMenuListener listener) {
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
	 * Null inputs become "NONE_DEFINE" and an empty list, so listeners get a non-null list.
	 * Example: three files and one folder give selectedCount 4 and downloadable false, because
	 * fileCount 3 differs from size 4.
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
		selectedFile = new FileInfo();
		selectedFile.setPath("");
		selectedFile.isSelectItem = false;
		if (selectedFiles != null && !selectedFiles.isEmpty()) {
			if (selectedFiles.size() == 1) {
				selectedCount = 1;
				selectedFile = selectedFiles.get(0);
				downloadable = !selectedFile.isDirectory;
			} else {
				selectedFile.isSelectItem = true;
				selectedCount = selectedFiles.size();
				int fileCount = 0;
				for (FileInfo fileInfo : selectedFiles) {
					if (!fileInfo.isDirectory) {
						fileCount++;
					}
				}
				downloadable = (fileCount == selectedFiles.size());
			}
		} else {
			selectedCount = 0;
			downloadable = false;
		}

		displayMenu(anchor);
	}

	private void displayMenu(View anchor) {
		PopupMenu popupMenu = createPopupMenu(anchor);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.menu_select_cloud_more_item, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onMenuItemSelected(item);
				return true;
			}
		});
		// Custom menu item supported
		popupMenu.getMenu().findItem(R.id.more_open)
				.setVisible(selectedCount == 1);
		popupMenu.getMenu().findItem(R.id.more_rename)
				.setVisible(selectedCount == 1);
		// Download needs every selected entry to be a file, so a lone folder or any mix with
		// folders hides it.
		popupMenu.getMenu().findItem(R.id.more_download)
				.setVisible(downloadable);
		// Upload shows only for exactly one selected folder, which acts as the target.
		popupMenu.getMenu().findItem(R.id.more_upload)
				.setVisible(selectedCount == 1 && selectedFile.isDirectory);
		popupMenu.getMenu().findItem(R.id.more_copy_to)
				.setVisible(selectedCount > 0);
		popupMenu.getMenu().findItem(R.id.more_move_to)
				.setVisible(selectedCount > 0);
		popupMenu.getMenu().findItem(R.id.more_share)
				.setVisible(selectedCount == 1 && !selectedFile.isDirectory);
		popupMenu.getMenu().findItem(R.id.more_delete)
				.setVisible(selectedCount > 0);
		 // End supported

		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				dismissed = true;
			}
		});
		// Reset before show so the flag describes this popup; the dismiss listener sets it back to
		// true.
		dismissed = false;
		this.popupMenu = popupMenu;
		popupMenu.show();
	}

	private void onMenuItemSelected(MenuItem menuItem) {
		// Runs before the switch, even for ids not handled below.
		listener.onBeforeMenuAction();
		switch (menuItem.getItemId()) {
			case R.id.more_open:
				listener.onOpen(selectedFile);
				break;
			case R.id.more_rename:
				listener.onRename(selectedFile);
				break;
			case R.id.more_download:
				listener.onDownload(files);
				break;
			case R.id.more_upload:
				listener.onUpload(selectedFile);
				break;
			case R.id.more_copy_to:
				listener.onCopyTo(files);
				break;
			case R.id.more_move_to:
				listener.onMoveTo(files);
				break;
			case R.id.more_share:
				listener.onShare(selectedFile);
				break;
			case R.id.more_delete:
				listener.onDelete(files);
				break;
		}
	}
}
