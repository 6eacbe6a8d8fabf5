/*
 * Builds the breadcrumb bar above a file list from FileNavigator's history and routes home, back
 * and crumb taps to a NavigationListener. refresh rebuilds the crumb list from the top history
 * entry each time it is called, and the click handlers read the items field, so they act on the
 * latest list. For folders the crumbs are the chain of parent folders up to a storage root. For
 * image, audio and video they are the previous history entry and the current one, and other types
 * show a single crumb. The first crumb is renamed to a fixed label for its type.
 */
package com.obralix.filemanager.activities.base.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obralix.filemanager.activities.cloud.adapter.PathAdapter;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanager.util.ViewUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PathBarController {
    private Activity activity;
    private AppBarLayout appBar;
    private View pathView;
    private FileNavigator navigator;

    private ImageView homeButton;
    private ImageView backButton;
    private RecyclerView pathList;

    private List<FileInfo> items;
    private NavigationListener listener;
    private PathAdapter adapter;

    public PathBarController(final Activity activity, final NavigationListener listener, View rootView, FileNavigator navigator) {
        this.activity = activity;
        this.appBar = rootView.findViewById(R.id.appbar_current_path);
        this.pathView = rootView.findViewById(R.id.current_path);
        this.listener = listener;
        this.navigator = navigator;

        homeButton = pathView.findViewById(R.id.button_home);
        backButton = pathView.findViewById(R.id.button_back_parent);
        pathList = pathView.findViewById(R.id.list_folder);

        items = new ArrayList<>();
        // Tapping the last crumb, which is the current location, does nothing; any other crumb
        // opens that location.
        adapter = new PathAdapter(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != items.size() - 1) {
                    listener.openLocation(items.get(which));
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.goHome();
            }
        });
        // Back opens the second-to-last crumb, the parent of the current location. It goes home
        // when there is one crumb or none, as after refresh hides the bar.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items != null && items.size() > 1) {
                    listener.openLocation(items.get(items.size() - 2));
                } else {
                    listener.goHome();
                }
            }
        });

        pathList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        pathList.setAdapter(adapter);
    }

    void refresh() {
        Stack<FileInfo> history = navigator.getHistory();
        if (history == null || history.isEmpty()) return;

        FileInfo current = history.lastElement();
        if (current == null) return;

        // items is replaced before the path check, so a hidden bar leaves an empty list behind and
        // Back then goes home.
        items = new ArrayList<>();
        if (history.isEmpty() || current.getPath() == null || current.getPath().isEmpty()) {
            pathList.setVisibility(View.GONE);
            return;
        }

        pathList.setVisibility(View.VISIBLE);
        switch (current.getType()) {
            case "folder": {
                items.add(current);
                File next = new File(current.getPath());
                // sdCardRoot stays empty when no card is mounted, and an empty string never equals
                // a real path, so then only the internal root or a path without a parent stops the
                // walk.
                String internalRoot = FileUtils.getInternalStoragePath(), sdCardRoot = "";
                if (FileUtils.isSdCardMounted(activity)) {
                    sdCardRoot = FileUtils.getSdCardPath(activity);
                }

                // Walks upward, inserting each parent at the front, until it reaches a storage
                // root (compared ignoring case) or a path with no parent. Example: with internal
                // root /r and current /r/a/b, items become /r, /r/a, /r/a/b; a current folder
                // outside both roots walks up to the filesystem root.
                while (!internalRoot.equalsIgnoreCase(next.getPath()) &&
                        (sdCardRoot == null || !sdCardRoot.equalsIgnoreCase(next.getPath())) &&
                        next.getParent() != null && !next.getParent().isEmpty()) {
                    next = new File(next.getParent());
                    FileInfo parent = new FileInfo(next.getPath(), next.getName());
                    parent.setType("folder");
                    parent.isDirectory = next.isDirectory();
                    items.add(0, parent);
                }
                break;
            }

            case "image":
            case "audio":
            case "video": {
                items.add(current);
                // The previous history entry becomes the leading crumb unless the current path is
                // root, which relies on history holding at least two entries here.
                if (!"root".equalsIgnoreCase(current.getPath())) {
                    items.add(0, history.get(history.size() - 2));
                }
                break;
            }

            case "app":
            case "document":
            case "compress":
            case "file":
            case "file_large":
            case "favorite":
            case "file_recent":
            case "recycler_bin":
            default:
                items.add(current);
                break;
        }
        // Renames the first crumb in place, so when it is the current entry, the FileInfo in
        // history is renamed too. A folder crumb gets the SD card label if its path is on the card
        // and the internal storage label otherwise.
        updateItemName(items.get(0));
        adapter.setItems(items);
        // Scrolls so the current crumb, always last, is visible.
        pathList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * hide turns on app bar scrolling for the path view through ViewUtils; show turns it off and
     * expands the app bar without animation.
     */
    public void hide() {
        ViewUtils.enableAppBarScroll(appBar, pathView);
    }

    public void show() {
        ViewUtils.disableAppBarScroll(appBar, pathView);
        appBar.setExpanded(true, false);
    }

    private void updateItemName(FileInfo info) {
        switch (info.getType()) {
            case "folder":       if (FileUtils.isSdCardMounted(activity) && FileUtils.isSdCardPath(activity, info.getPath())) { info.setName(activity.getString(R.string.txt_sdcard)); } else { info.setName(activity.getString(R.string.txt_internal_storage)); } break;
            case "image":        info.setName(activity.getString(R.string.txt_images));       break;
            case "audio":        info.setName(activity.getString(R.string.txt_audios));       break;
            case "video":        info.setName(activity.getString(R.string.txt_videos));       break;
            case "document":     info.setName(activity.getString(R.string.txt_documents));    break;
            case "app":          info.setName(activity.getString(R.string.txt_apps));         break;
            case "compress":     info.setName(activity.getString(R.string.lbl_compress));     break;
            case "favorite":     info.setName(activity.getString(R.string.lbl_favorites));    break;
            case "file_recent":  info.setName(activity.getString(R.string.txt_recent));       break;
            case "file_large":   info.setName(activity.getString(R.string.txt_large_file));   break;
            case "recycler_bin": info.setName(activity.getString(R.string.lbl_recycle_bin));   break;

            default:
                break;
        }
    }
}
