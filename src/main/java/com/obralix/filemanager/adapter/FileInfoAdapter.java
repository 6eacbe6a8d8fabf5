/*
 * Shows a list of FileInfo as check-box rows and stores the selection on the FileInfo objects
 * themselves. The list is held by reference, so the caller sees each change. A tap on a box writes
 * its state to the item, then reports a fresh count of selected items to the listener.
 * getSelectedFiles rescans the whole list on each call.
 */
package com.obralix.filemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-box rows of files (name, path, size); the selection is FileInfo.isSelectItem.
 */
public class FileInfoAdapter extends RecyclerView.Adapter<FileInfoAdapter.InfoViewHolder> {

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    private final Context context;
    /**
     * Not copied: if the caller edits this list, it must also call a notify method for the rows to
     * update.
     */
    private final List<FileInfo> files;
    private final OnSelectionChangeListener listener;

    public FileInfoAdapter(Context context, List<FileInfo> files, OnSelectionChangeListener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    /**
     * Returns selected items in list order; an empty list gives an empty result.
     */
    public List<FileInfo> getSelectedFiles() {
        List<FileInfo> selected = new ArrayList<>();
        for (FileInfo info : files) {
            if (info.isSelectItem) selected.add(info);
        }
        return selected;
    }

    @Override
    public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InfoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file_info, parent, false));
    }

    @Override
    public void onBindViewHolder(InfoViewHolder holder, int position) {
        FileInfo info = files.get(position);
        holder.checkBox.setText(info.getName());
        // Restores the box state on recycled views, which would otherwise keep the previous row's
        // check.
        holder.checkBox.setChecked(info.isSelectItem);
        holder.pathView.setText(info.getPath());
        holder.sizeView.setText(FileUtils.formatSize(info.getSizeFile()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    class InfoViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView pathView;
        TextView sizeView;

        InfoViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.cb_file_info);
            pathView = itemView.findViewById(R.id.tv_path_file_info);
            sizeView = itemView.findViewById(R.id.tv_size_file_info);
            checkBox.setOnClickListener(v -> {
                // A row being removed or rebound has no position, so that tap is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                files.get(getAdapterPosition()).isSelectItem = checkBox.isChecked();
                // The count comes from a full rescan on each tap, not from a running counter.
                listener.onSelectionChanged(getSelectedFiles().size());
            });
        }
    }
}
