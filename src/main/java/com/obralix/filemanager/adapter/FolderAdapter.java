/*
 * Shows folder names from a list held by reference and reports the tapped folder's path to the
 * Listener. The list is read both at bind time and at tap time, so it must keep matching the shown
 * rows. After changing it, the caller needs to call a notify method.
 */
package com.obralix.filemanager.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

/**
 * Folder rows of the copy/move target picker; a tap picks the folder.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    public interface Listener {
        void onPathSelected(String path);
    }

    private final Context context;
    private final List<FileInfo> folders;
    private final Listener listener;

    public FolderAdapter(Context context, List<FileInfo> folders, Listener listener) {
        this.context = context;
        // Not copied; the caller owns the list.
        this.folders = folders;
        this.listener = listener;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.nameView.setText(folders.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        FolderViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name_folder);
            itemView.setOnClickListener(v -> {
                // Taps during removal or rebinding have no position and are dropped.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onPathSelected(folders.get(getAdapterPosition()).getPath());
            });
        }
    }
}
