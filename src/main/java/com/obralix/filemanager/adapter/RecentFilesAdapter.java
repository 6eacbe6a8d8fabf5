/*
 * Shows recent files as collapsible groups paged in steps of ten inside one flat list. The list
 * holds group headers (GroupRecentFiles), file rows (FileInfo) and a trailing "more" row
 * (ItemMoreRecent) after an expanded group that still has files left. Clicking a header expands or
 * collapses its group; clicking "more" shows the next ten files. The adapter also acts as the
 * listener for the header and "more" holders, and it writes each group's isExpanding flag. The
 * first group starts expanded.
 */
package com.obralix.filemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.utils.Logger;
import com.obralix.filemanager.adapter.holder.GroupRecentViewHolder;
import com.obralix.filemanager.adapter.holder.RecentListViewHolder;
import com.obralix.filemanager.adapter.holder.RecentMoreViewHolder;
import com.obralix.filemanager.filemanager.listeners.FileInfoClickListener;
import com.obralix.filemanager.models.GroupRecentFiles;
import com.obralix.filemanager.models.ItemMoreRecent;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

public class RecentFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        GroupRecentViewHolder.GroupRecentListener,
        RecentMoreViewHolder.RecentMoreListener {

    private Context context;
    /**
     * Flat display list; items between a header and the next header belong to that header's group.
     */
    private List<Object> items;
    private List<GroupRecentFiles> groups;
    private FileInfoClickListener callback;

    public RecentFilesAdapter(Context context, List<GroupRecentFiles> groupList, FileInfoClickListener callback) {
        this.context = context;
        this.groups = groupList;
        this.callback = callback;
        buildItems();
    }

    private void buildItems() {
        items = new ArrayList<>();
        if (groups == null || groups.isEmpty()) return;
        items.addAll(groups);
        int defaultIndex = 0;
        // Index 0 serves as both the group index and its list position, because before any
        // expansion the list holds only headers in the same order as groups; animate is false
        // because no view is attached yet.
        expandGroup(defaultIndex, defaultIndex, false);
    }

    @Override
    public void onMoreClick(View view, int position) {
        try {
            ItemMoreRecent info = (ItemMoreRecent) items.get(position);
            // Walks back from the "more" row to its group header, so the page start can be
            // measured from the header's position.
            int parentPos = position - 1;
            while (!(items.get(parentPos) instanceof GroupRecentFiles)) {
                parentPos--;
            }
            insertItems(info.groupIndex, parentPos, position, true);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void onGroupClick(View view, int position) {
        try {
            GroupRecentFiles groupFiles = (GroupRecentFiles) items.get(position);
            // The group index in groups is found by lookup, since the list position shifts
            // whenever groups above it are expanded.
            int groupIndex = groups.indexOf(groupFiles);
            if (groupFiles.isExpanding)
                collapseGroup(position);
            else
                expandGroup(groupIndex, position, true);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private void expandGroup(int groupIndex, int parentPos, boolean animate) {
        // The "more" row goes first, right after the header, and the files are then inserted in
        // front of it, which pushes it down.
        items.add(parentPos + 1, createMoreItem(groupIndex));
        groups.get(groupIndex).isExpanding = true;
        insertItems(groupIndex, parentPos, parentPos + 1, animate);
    }

    private void collapseGroup(int parentPos) {
        GroupRecentFiles groupFiles = (GroupRecentFiles) items.get(parentPos);
        groupFiles.isExpanding = false;
        int nextPos = parentPos + 1;
        // A header at the very end of the list has no rows to remove.
        if (nextPos >= items.size()) return;
        // Removes file and "more" rows until the next header or the end of the list; the group's
        // headers are never removed.
        while (nextPos < items.size() && !(items.get(nextPos) instanceof GroupRecentFiles)) {
            items.remove(nextPos);
        }
        notifyDataSetChanged();
    }

    // Shows up to 10 more files of the group before the "more" item, removing it once all are shown
    private void insertItems(int groupIndex, int parentPos, int index, boolean animate) {
        GroupRecentFiles groupFiles = groups.get(groupIndex);
        // Returning here leaves any "more" row already inserted by expandGroup in place.
        if (groupFiles == null || groupFiles.items == null) return;
        // start counts the file rows already shown between header and "more" row. With 25 files in
        // a group at position 0: the first call (index 1) gives start 0 and adds files 0-9, moving
        // "more" to 11. The next (index 11) adds 10-19. The third (index 21) has end 30 >= 25, so
        // it drops "more" and adds 20-24. A group with exactly 20 files loses "more" on its second
        // page.
        int start = index - 1 - parentPos;
        int end = start + 10;
        // The "more" row stays only while files remain after end; when end equals the size, the
        // last page removes it.
        if (end < groupFiles.items.size()) {
            items.addAll(index, groupFiles.items.subList(start, end));
        } else {
            items.remove(index);
            items.addAll(index, groupFiles.items.subList(start, groupFiles.items.size()));
        }
        if (animate)
            notifyDataSetChanged();
    }

    private ItemMoreRecent createMoreItem(int groupIndex) {
        ItemMoreRecent moreRecent = new ItemMoreRecent();
        moreRecent.title = context.getString(R.string.txt_more);
        moreRecent.groupIndex = groupIndex;
        return moreRecent;
    }

    // View types: 0 = group header, 2 = file, 4 = "more" item
    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        if (o instanceof GroupRecentFiles) {
            return 0;
        }
        if (o instanceof FileInfo) {
            return 2;
        }
        // Anything that is neither a header nor a file is the "more" row, so onCreateViewHolder
        // only ever receives 0, 2 or 4.
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0: {
                View v = inflater.inflate(R.layout.item_group_recent, parent, false);
                holder = new GroupRecentViewHolder(v, context, this);
                break;
            }
            case 2: {
                View v = inflater.inflate(R.layout.item_list_recent, parent, false);
                holder = new RecentListViewHolder(v, callback, context);
                break;
            }

            case 4: {
                View v = inflater.inflate(R.layout.item_more_recent, parent, false);
                holder = new RecentMoreViewHolder(v, this);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0: {
                try {
                    GroupRecentViewHolder groupHolder = (GroupRecentViewHolder) holder;
                    if (items != null) {
                        GroupRecentFiles groupFiles = (GroupRecentFiles) items.get(position);
                        groupHolder.bind(groupFiles);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                FileInfo fileInfo = (FileInfo) items.get(position);
                RecentListViewHolder itemHolder = (RecentListViewHolder) holder;
                itemHolder.bind(fileInfo);
                break;
            }

            // The "more" row takes no per-item data when bound.
            case 4:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
