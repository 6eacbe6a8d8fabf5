/*
 * Shows the crumbs of the current path, in the order of the given list. A tap on a crumb reports
 * its position through a DialogInterface click listener, with a null dialog.
 */
package com.obralix.filemanager.activities.cloud.adapter;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

/**
 * Path bar crumbs; a tap on crumb p calls listener.onClick(null, p).
 */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.ViewHolder> {
    /**
     * Crumb positions equal list indexes, so the listener's position selects a crumb in the same
     * list.
     */
    private List<FileInfo> items;
    private DialogInterface.OnClickListener listener;

    public PathAdapter(List<FileInfo> items, DialogInterface.OnClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every crumb.
     */
    public void setItems(List<FileInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(items.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after the list changes.
                // RecyclerView gives NO_POSITION (-1) while a row is being removed.
                listener.onClick(null, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_path_name);
        }
    }
}
