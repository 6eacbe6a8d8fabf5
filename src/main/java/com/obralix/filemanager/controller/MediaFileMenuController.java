/*
 * Shows a short popup for one media item with properties, share, and either bookmark or
 * un-bookmark, then forwards the chosen entry to a FileActionListener. The item comes from the
 * last showFor call. Unlike the file menu, it takes no selection list or source string, and only
 * the bookmark pair depends on state.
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
import com.obralix.filemanager.activities.main.FileActionListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.lang.reflect.Field;

public class MediaFileMenuController {
	private Context context;
	private FileActionListener listener;
	private PopupMenu popupMenu;
	private boolean dismissed = false;


	// Current selected item
	private FileInfo file;

	public MediaFileMenuController(Context context, FileActionListener listener) {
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
	 * The item is stored first because both the bookmark visibility checks and later clicks read
	 * this.file.
	 */
	public void showFor(View anchor, FileInfo file) {
		this.file = file;
		PopupMenu popupMenu = createPopupMenu(anchor);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.menu_file_media, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClick(anchor, menuItem));
		// Custom menu item supported
		popupMenu.getMenu().findItem(R.id.action_properties)
				.setVisible(true);

		popupMenu.getMenu().findItem(R.id.action_share_file)
				.setVisible(true);
		// isBookmarked decides which of the two bookmark entries shows, so exactly one of them
		// is visible.
		popupMenu.getMenu().findItem(R.id.action_book_mark_item)
				.setVisible(!listener.isBookmarked(this.file));
		popupMenu.getMenu().findItem(R.id.action_un_mark_item)
				.setVisible(listener.isBookmarked(this.file));
		 // End supported

		popupMenu.setOnDismissListener(menu -> onMenuDismiss(menu));
		// Cleared before show so it describes the current popup; onMenuDismiss sets it when this
		// popup closes.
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

		// Ids other than these four do nothing.
		switch (menuItem.getItemId()) {
			case R.id.action_share_file:
				listener.onShare(file);
				break;
			case R.id.action_book_mark_item:
				listener.onBookmark(file);
				break;
			case R.id.action_properties:
				listener.onShowProperties(file);
				break;
			case R.id.action_un_mark_item:
				listener.onRemoveBookmark(file);
				break;
		}
	}
}
