/*
 * Shows cloud items as a list or grid, over a name-filtered copy of the caller's list; all
 * positions refer to the filtered list. Selection is stored in each item's isSelectItem flag.
 * Selection mode lasts while any visible item is selected: a long click starts it when the adapter
 * is selectable, and it ends when the last selected item is toggled off. Taps open items outside
 * the mode and toggle them inside it, and every change is reported to the ItemListener.
 */
package com.obralix.filemanager.activities.cloud.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cloud items (FileCloudInfo) as a list or a grid, filtered by name, with a selection mode that a
 * long click starts.
 */
public class CloudAdapter extends RecyclerView.Adapter<CloudAdapter.ViewHolder> {

    /**
     * Long clicks and selection changes, reported to the fragment.
     */
    public interface ItemListener {
        void onItemLongClick(FileInfo item);

        void onSelectionChanged(List<FileInfo> selected);
    }

    private Context context;
    /**
     * The caller's list itself, not a copy. The filter is rebuilt from it.
     */
    private List<FileInfo> allItems;
    /**
     * The filtered subset. getItem, getSelectedItems and the click positions all index this list.
     */
    private List<FileInfo> items = new ArrayList<>();
    private ItemClickListener clickListener;
    private ItemListener itemListener;
    private boolean gridMode;
    /**
     * Only gates the long click, and it is read at click time, so a change needs no redraw.
     */
    private boolean selectable;
    private boolean selectionMode;
    /**
     * A null or empty filter shows every item.
     */
    private String filter;

    public CloudAdapter(Context context, List<FileInfo> items, ItemClickListener clickListener) {
        this.context = context;
        this.allItems = items;
        this.clickListener = clickListener;
        // The filter is still null here, so items starts as the whole list.
        applyFilter();
    }

    public CloudAdapter setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        notifyDataSetChanged();
        return this;
    }

    /**
     * Case-insensitive substring match: the filter "doc" keeps "MyDocs.pdf".
     */
    public CloudAdapter setFilter(String filter) {
        this.filter = filter;
        applyFilter();
        notifyDataSetChanged();
        return this;
    }

    public CloudAdapter setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * selectionMode is reset, but flags already set on the new items stay. The listener receives
     * whatever of them is still selected.
     */
    public void setItems(List<FileInfo> items) {
        this.allItems = items;
        selectionMode = false;
        applyFilter();
        notifyDataSetChanged();
        if (itemListener != null) itemListener.onSelectionChanged(getSelectedItems());
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public FileInfo getItem(int position) {
        return items.get(position);
    }

    /**
     * Only visible items count, so a selected item hidden by the filter is not returned.
     */
    public List<FileInfo> getSelectedItems() {
        List<FileInfo> selected = new ArrayList<>();
        for (FileInfo item : items) {
            if (item.isSelectItem) selected.add(item);
        }
        return selected;
    }

    /**
     * Clears allItems, so items hidden by the filter are cleared too. The listener is not called.
     */
    public void clearSelection() {
        for (FileInfo item : allItems) item.isSelectItem = false;
        selectionMode = false;
        notifyDataSetChanged();
    }

    /**
     * In selection mode a tap toggles the item; the mode ends with the last selected item.
     */
    public void toggleSelection(FileInfo item) {
        item.isSelectItem = !item.isSelectItem;
        List<FileInfo> selected = getSelectedItems();
        // The mode follows the selection. For example, long-clicking A selects it and starts the
        // mode, and tapping A again empties the selection and ends the mode.
        selectionMode = !selected.isEmpty();
        notifyDataSetChanged();
        if (itemListener != null) itemListener.onSelectionChanged(selected);
    }

    private void applyFilter() {
        items = new ArrayList<>();
        for (FileInfo item : allItems) {
            if (TextUtils.isEmpty(filter) || item.getName().toLowerCase().contains(filter.toLowerCase())) {
                items.add(item);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so switching modes rebinds all rows with the other layout.
        return gridMode ? 1 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(viewType == 1 ? R.layout.item_cloud_file_grid
                : R.layout.item_cloud_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FileInfo item = items.get(position);
        holder.name.setText(item.getName());
        // A modifyTime of 0 or less shows no date. Otherwise the date is shown in the default
        // locale format.
        holder.date.setText(item.modifyTime > 0 ? DateFormat.getDateInstance().format(new Date(item.modifyTime)) : "");
        holder.itemView.setActivated(item.isSelectItem);
        // A folder always gets the folder icon, even if it has a thumbnail. A file's thumbnail
        // loads through Glide, with the unknown-file icon shown until it arrives.
        if (item.isDirectory) {
            holder.icon.setImageResource(R.drawable.ic_folder);
        } else if (item.thumbnailPath != null) {
            Glide.with(context).load(item.thumbnailPath).placeholder(R.drawable.file_unknown).into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.file_unknown);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    toggleSelection(item);
                } else if (clickListener != null) {
                    // The position is read at click time, so it indexes the filtered list as it is
                    // now.
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long press is not consumed, when selection is off or
                // already running. Otherwise it selects the item, starts the mode and then tells
                // the listener.
                if (!selectable || selectionMode) return false;
                toggleSelection(item);
                if (itemListener != null) itemListener.onItemLongClick(item);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_cloud_item_icon);
            name = (TextView) itemView.findViewById(R.id.tv_cloud_item_name);
            date = (TextView) itemView.findViewById(R.id.tv_cloud_item_date);
        }
    }
}
