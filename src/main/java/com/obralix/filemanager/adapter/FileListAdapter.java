/*
 * Keeps its own copy of the rows and stores selection in each FileInfo's isSelectItem flag. A
 * selectionMode flag decides what a tap does and whether the check box or the more icon is shown.
 * Most mutators end in notifyDataSetChanged so every visible row rebinds; addItems notifies only
 * the inserted range. A row tap goes to the click listener outside selection mode and to the
 * long-click listener inside it. The more icon always goes to the click listener.
 */
package com.obralix.filemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.filemanager.listeners.ItemLongClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.BitmapUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows (list) or cells (grid) of the file browser. A row's selection is FileInfo.isSelectItem;
 * in selection mode a tap toggles it instead of opening.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private final Context context;
    /**
     * The list is copied, but the FileInfo objects are shared, so selection flags set here are
     * visible to the caller.
     */
    private final List<FileInfo> files = new ArrayList<>();
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    /**
     * Read only when a holder is created, so changing it affects only holders made afterwards.
     */
    private boolean gridMode;
    /**
     * When false, every row binds as a group, whatever its own fields say.
     */
    private boolean hasFiles = true;
    private boolean selectionMode;
    /**
     * Cleared by setItems; addItems leaves it as it is, and no notify is sent for it.
     */
    private boolean loading;
    private String type;

    public FileListAdapter(Context context, List<FileInfo> files, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.context = context;
        this.files.addAll(files);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public FileListAdapter setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        return this;
    }

    public FileListAdapter setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * False only for the grouped media root, whose rows are folders with a file count.
     */
    public FileListAdapter setHasFiles(boolean hasFiles) {
        this.hasFiles = hasFiles;
        notifyDataSetChanged();
        return this;
    }

    public void setItems(List<FileInfo> items) {
        files.clear();
        files.addAll(items);
        loading = false;
        notifyDataSetChanged();
    }

    public void setItems(List<FileInfo> items, String type) {
        this.type = type;
        setItems(items);
    }

    /**
     * Only the new range is announced, so rows already shown are not rebound.
     */
    public void addItems(List<FileInfo> items) {
        int start = files.size();
        files.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public FileInfo getItem(int position) {
        return files.get(position);
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<FileInfo> getFiles() {
        return files;
    }

    /**
     * Matches with FileInfo.equals and returns -1 when the item is absent.
     */
    public int indexOf(FileInfo info) {
        return files.indexOf(info);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode clears every flag; entering it keeps any existing selection.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            for (FileInfo info : files) info.isSelectItem = false;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return getSelectedFiles().size();
    }

    public List<FileInfo> getSelectedFiles() {
        List<FileInfo> selected = new ArrayList<>();
        for (FileInfo info : files) {
            if (info.isSelectItem) selected.add(info);
        }
        return selected;
    }

    /**
     * Same result as getSelectedFiles.
     */
    public List<FileInfo> getSelectedItems() {
        return getSelectedFiles();
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo info : getSelectedFiles()) paths.add(info.getPath());
        return paths;
    }

    /**
     * Also switches selection mode on.
     */
    public void selectAll() {
        for (FileInfo info : files) info.isSelectItem = true;
        selectionMode = true;
        notifyDataSetChanged();
    }

    /**
     * Deselects everything and stays in selection mode.
     */
    public void clearSelection() {
        for (FileInfo info : files) info.isSelectItem = false;
        notifyDataSetChanged();
    }

    public void exitSelectionMode() {
        setSelectionMode(false);
    }

    public boolean isAllSelected() {
        // An empty list reports false even though no item is unselected.
        return !files.isEmpty() && getSelectedCount() == files.size();
    }

    /**
     * Only sets the flag to true, never toggles it off, and enters selection mode.
     */
    public void selectPosition(int position) {
        files.get(position).isSelectItem = true;
        selectionMode = true;
        notifyDataSetChanged();
    }

    /**
     * Enters selection mode with the current selection.
     */
    public void updateSelection() {
        selectionMode = true;
        notifyDataSetChanged();
    }

    public void setLoadingState(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout choice is fixed at creation; see gridMode.
        View view = LayoutInflater.from(context).inflate(gridMode ? R.layout.item_file_grid : R.layout.item_file_list, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileInfo info = files.get(position);
        holder.nameView.setText(info.getName());
        // && binds before ||. For example, childFiles = 3 with thumbnailPath set makes a group
        // even when hasFiles is true, and shows "3 items" with the thumbnail's image.
        boolean group = !hasFiles || info.childFiles > 0 && info.thumbnailPath != null;
        if (group) {
            // Only exactly 1 uses the singular label; 0 uses the plural.
            holder.infoView.setText(info.childFiles + " " + context.getString(info.childFiles == 1 ? R.string.lbl_item : R.string.lbl_items));
        } else if (info.isDirectory) {
            holder.infoView.setText(FileUtils.formatDate(context, info.modifyTime));
        } else {
            holder.infoView.setText(FileUtils.formatSize(info.sizeFile) + "  " + FileUtils.formatDate(context, info.modifyTime));
        }
        // Groups draw from their thumbnail file; other rows draw from their own path.
        String path = group ? info.thumbnailPath : info.getPath();
        // Icon checks run in order: plain folder, image or video preview, supported thumbnail,
        // then the type icon for the name.
        if (info.isDirectory && !group) {
            holder.iconView.setImageResource(R.drawable.ic_folder);
        } else if (FileUtils.isImageFile(path) || FileUtils.isVideoFile(path)) {
            // The file-type icon is the placeholder shown while the image loads.
            FileUtils.loadImage(context, path, holder.iconView, FileUtils.getFileIcon(path));
        } else if (FileUtils.isThumbnailSupported(info.getName())) {
            BitmapUtils.loadThumbnail(context, path, holder.iconView);
        } else {
            holder.iconView.setImageResource(FileUtils.getFileIcon(info.getName()));
        }
        // The check box and the more icon swap places, so exactly one shows in each mode.
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(info.isSelectItem);
        holder.moreView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView infoView;
        CheckBox checkBox;
        View moreView;

        FileViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_thumbnail_file);
            nameView = itemView.findViewById(R.id.tv_name_file);
            infoView = itemView.findViewById(R.id.tv_info_file);
            checkBox = itemView.findViewById(R.id.cb_select_file);
            moreView = itemView.findViewById(R.id.item_more_option);
            // Not clickable, so taps fall through to the row handler and the flag is changed only
            // by the listeners.
            checkBox.setClickable(false);
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // In selection mode a tap goes to the long-click listener, so the caller handles
                // toggling in one place.
                if (selectionMode) longClickListener.onLongClick(v, getAdapterPosition());
                else clickListener.onItemClick(v, getAdapterPosition());
            });
            itemView.setOnLongClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) longClickListener.onLongClick(v, getAdapterPosition());
                // Returning true consumes the long press, so no click fires after it.
                return true;
            });
            // Passes the icon's view rather than the row's, so the same callback receives either
            // view.
            moreView.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(v, getAdapterPosition());
            });
        }
    }
}
